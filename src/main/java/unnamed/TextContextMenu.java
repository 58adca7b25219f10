package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The right-click menu of a text field: Cut, Copy, Paste and Select All, with Cut and Paste only
 * where the field is editable.
 */
public final class TextContextMenu extends MouseAdapter {

	@Override
	public void mousePressed(MouseEvent e) {
		showMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showMenu(e);
	}

	private static void showMenu(MouseEvent e) {
		if (!e.isPopupTrigger() || !(e.getSource() instanceof JTextComponent)) {
			return;
		}
		final JTextComponent field = (JTextComponent) e.getSource();
		JPopupMenu menu = new JPopupMenu();
		if (field.isEditable()) {
			menu.add(new JMenuItem("Cut")).addActionListener(a -> field.cut());
		}
		menu.add(new JMenuItem("Copy")).addActionListener(a -> field.copy());
		if (field.isEditable()) {
			menu.add(new JMenuItem("Paste")).addActionListener(a -> field.paste());
		}
		menu.add(new JMenuItem("Select All")).addActionListener(a -> field.selectAll());
		menu.show(field, e.getX(), e.getY());
	}
}
