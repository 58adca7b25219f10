/*
 * Answers each click on the help mark with a modal information dialog, centred on the window, that
 * says which password the encrypted backup needs.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

/**
 * The "?" beside the backup-password title: tells which password is meant.
 */
public final class RecoveryHelpListener extends MouseAdapter {

	private final RecoveryWindow window;

	protected RecoveryHelpListener(RecoveryWindow window) {
		this.window = window;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// The html tags let the label break the text onto two lines at the br tag.
		JOptionPane.showMessageDialog(window, "<html>This backup is encrypted. Enter the password that was set in iTunes<br/>"
				+ "to encrypt the iPhone's backups.</html>", "Northwind - Backup Password", JOptionPane.INFORMATION_MESSAGE);
	}
}
