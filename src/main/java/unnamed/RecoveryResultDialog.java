/*
 * Builds a modal dialog that reports how a recovery ended and offers to open the output folder.
 * Two flags pick the message: succeeded chooses the base sentence, and a partial recovery adds a
 * sentence about registering. The Open Folder button runs openCommand as a command line on Windows
 * and otherwise passes it to Desktop as a folder path.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells the user where the data was recovered to, and lets the folder be opened.
 */
public final class RecoveryResultDialog extends JDialog {

	/**
	 * On Windows openCommand is an "Explorer.exe" command line, elsewhere the folder's path.
	 */
	protected RecoveryResultDialog(JFrame owner, final String openCommand, boolean fullRecovery, boolean succeeded) {
		// Passing true makes the dialog modal, so showing it blocks its caller until OK disposes
		// it.
		super(owner, "Northwind - Recovery", true);

		String message = succeeded ? "The data was recovered to the selected folder."
				: "The data was recovered to the selected folder, but some of it could not be recovered.";
		if (!fullRecovery) {
			// The br tag only takes effect because the whole message is wrapped in html tags
			// below.
			message += "<br/>Only the first item of each kind was recovered. Register the software to recover all of your data.";
		}
		JLabel messageLabel = new JLabel("<html>" + message + "</html>");
		messageLabel.setFont(RecoveryWindow.baseFont);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));

		JButton openButton = new JButton("Open Folder");
		// If the folder cannot be opened, the failure is only logged and the dialog stays open.
		openButton.addActionListener(e -> {
			try {
				if (BackupManager.isWindows()) {
					Runtime.getRuntime().exec(openCommand);
				} else {
					Desktop.getDesktop().open(new File(openCommand));
				}
			} catch (Exception ex) {
				ErrorLog.log("Could not open the folder: " + ex.getMessage());
			}
		});
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(openButton);
		buttons.add(okButton);

		getContentPane().add(messageLabel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(420, 170);
		setLocationRelativeTo(owner);
	}
}
