package unnamed;

import javax.swing.JTextField;

/**
 * A text field of the window, in its base font.
 */
public final class InputField extends JTextField {

	protected InputField(String text) {
		super(text);
		setFont(RecoveryWindow.baseFont);
	}
}
