package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label of the window. A null font means RecoveryWindow.baseFont, and a link label shows a hand
 * cursor.
 */
public final class MessageLabel extends JLabel {

	protected MessageLabel(String text) {
		this(text, null, null, null, null, false);
	}

	protected MessageLabel(String text, Icon icon, Font font, Color colour, String tooltip, boolean link) {
		super(text, icon, LEADING);
		setFont(font == null ? RecoveryWindow.baseFont : font);
		if (colour != null) {
			setForeground(colour);
		}
		setToolTipText(tooltip);
		if (link) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}

	/**
	 * The item-count labels sit on the panel's own background, so they pass false for opaque.
	 */
	protected MessageLabel(String text, Icon icon, Font font, Color colour, String tooltip, boolean link, boolean opaque) {
		this(text, icon, font, colour, tooltip, link);
		setOpaque(opaque);
	}
}
