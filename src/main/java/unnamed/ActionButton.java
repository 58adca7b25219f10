package unnamed;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.ToolTipManager;

/**
 * A button drawn either by its idle, rollover and pressed images or as a plain text button. Its
 * tooltip appears after its own delay in milliseconds.
 */
public final class ActionButton extends JButton {

	protected ActionButton(String text, String idleImage, String hoverImage, String pressedImage, Font font, String tooltip, Long delay) {
		this(text, font, tooltip, delay);
		setIcon(new ImageIcon(ImageLoader.loadImage(idleImage)));
		setRolloverIcon(new ImageIcon(ImageLoader.loadImage(hoverImage)));
		setPressedIcon(new ImageIcon(ImageLoader.loadImage(pressedImage)));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
	}

	protected ActionButton(String text, Font font, String tooltip, final Long delay) {
		super(text);
		setFont(font);
		setToolTipText(tooltip);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				ToolTipManager.sharedInstance().setInitialDelay(delay.intValue());
			}
		});
	}

	/**
	 * Enables or disables the button and sets the tooltip that tells why.
	 */
	protected final void setHint(boolean enabled, String tooltip) {
		setEnabled(enabled);
		setToolTipText(tooltip);
	}
}
