/*
 * Sets up a backup root holding one valid backup and one folder with no plist files, opens the
 * recovery window, and checks what it shows at start: the combo entries, the default-folder label,
 * and the device and firmware read from the valid backup.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class RecoveryWindowStartTest {

	@Test
	void listsOnlyValidBackupsOfTheDefaultFolder() throws Exception {
		File root = Fixtures.emptyBackupRoot();
		Fixtures.unencryptedBackup(new File(root, "valid"), "9.3.5");
		new File(root, "no-plists").mkdirs();

		RecoveryWindow window = Fixtures.showWindow();
		try {
			JComboBox<?> combo = Fixtures.get(window, "backupCombo");
			// The count is the two fixed entries plus the single valid backup, so the no-plists
			// folder must be left out.
			assertEquals(3, combo.getItemCount());
			assertEquals("--Select a backup--", combo.getItemAt(0).toString());
			assertEquals("Browse to a backup folder...", combo.getItemAt(1).toString());
			assertEquals(new File(root, "valid"), new File(((BackupItem) combo.getItemAt(2)).path));
			assertEquals("Default backup folder has 1 backups", ((JLabel) Fixtures.get(window, "defaultFolderLabel")).getText());
			assertEquals("Test iPhone", RecoveryWindow.deviceValue.getText());
			assertEquals("9.3.5", RecoveryWindow.firmwareValue.getText());
		} finally {
			Fixtures.close(window);
		}
	}
}
