/*
 * Widens a combo box to fit its longest item. After computeMaxItemWidth measures the items in the
 * current font, getSize reports at least that width. While doLayout runs, a flag is set so the
 * box's own layout still sees its real size.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JComboBox;

@SuppressWarnings("rawtypes")
public final class AutoWidthComboBox extends JComboBox {

	/**
	 * Set only while doLayout runs, so that getSize then passes the real size through unchanged.
	 */
	private boolean layingOut = false;
	private int maxItemWidth = 0;
	private boolean computedWidth = false;

	@SuppressWarnings("unchecked")
	protected AutoWidthComboBox(Object[] items) {
		super(items);
	}

	public final void computeMaxItemWidth(boolean biggerWidth) {

		computedWidth = true;

		int itemCount = getItemCount();
		FontMetrics fontMetrics = getFontMetrics(getFont());

		int currentMaxItemWidth = 0;
		for (int i = 0; i < itemCount; i++) {
			Object item = getItemAt(i);
			if (item != null) {
				int itemWidth = fontMetrics.stringWidth(item.toString());
				currentMaxItemWidth = Math.max(currentMaxItemWidth, itemWidth);
			}
		}

		// Adds 5 pixels of padding: items 40 and 73 pixels wide give 78.
		currentMaxItemWidth += 5;

		maxItemWidth = currentMaxItemWidth;

	}

	@Override
	public final Dimension getSize() {

		Dimension superSize = super.getSize();
		if (!layingOut) {
			if (computedWidth) {
				superSize.width = Math.max(maxItemWidth, superSize.width);
			}
		}

		return superSize;

	}

	@Override
	public final void doLayout() {

		try {
			layingOut = true;
			super.doLayout();
		} finally {
			layingOut = false;
		}

	}

}
