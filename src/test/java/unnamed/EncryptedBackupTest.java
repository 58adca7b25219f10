/*
 * Drives a real window through an encrypted backup. A shared window starts on the password panel
 * of a backup placed in the default backup folder. Each test either clicks the decrypt button or
 * runs a BackupDecryptor directly. The tests check the status and count labels, the decrypted
 * databases, the dialogs for a blank password and a missing Manifest.mbdb, and that a registered
 * run indexes every file with a key that decrypts it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * In name order, so that no other test's decryption writes the counts that the first one waits for.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class EncryptedBackupTest {

	private static File backup;
	private static RecoveryWindow window;

	@TempDir
	File temp;

	@BeforeAll
	static void showWindow() throws Exception {
		// The backup is written under the emptied default root before the window is built, and the
		// wait below needs the window to load it and show the password panel.
		backup = Fixtures.encryptedBackup(new File(Fixtures.emptyBackupRoot(), "locked"));
		window = Fixtures.showWindow();
		Fixtures.waitFor("the password panel", () -> ((JTextField) Fixtures.get(window, "passwordField")).isShowing());
	}

	@AfterAll
	static void closeWindow() throws Exception {
		Fixtures.close(window);
	}

	private static String passwordStatus() {
		return ((JLabel) Fixtures.get(window, "passwordStatusLabel")).getText();
	}

	/**
	 * Opens a decrypted file as SQLite and counts the rows of one table; a file that is not a
	 * readable database makes the query throw and fails the test.
	 */
	private static int rows(File db, String table) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			ResultSet resultSet = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
			return resultSet.getInt(1);
		}
	}

	@Test
	void decryptingWithTheRightPasswordShowsTheCounts() throws Exception {
		// Clearing the status and contacts labels first lets the wait below tell this run's counts
		// from text already on screen. The click runs on the event thread, as a user's click
		// would.
		SwingUtilities.invokeAndWait(() -> {
			((JLabel) Fixtures.get(window, "passwordStatusLabel")).setText("");
			RecoveryWindow.contactsValue.setText("");
			((JTextField) Fixtures.get(window, "passwordField")).setText(Fixtures.PASSWORD);
			((ActionButton) Fixtures.get(window, "decryptButton")).doClick();
		});
		// waitFor polls up to 400 times, 50 ms apart, so this waits about 20 seconds before
		// failing.
		Fixtures.waitFor("the counts", () -> RecoveryWindow.contactsValue.getText().length() > 0);

		assertEquals("Password correct", passwordStatus());
		assertArrayEquals(Fixtures.COUNTS, Fixtures.countLabels());
		// Decrypted files go under mpd, named by the SHA-1 of their domain-path. The fixture has 2
		// people, 3 messages and 4 assets, two of them movies.
		File mpd = new File(backup, "mpd");
		assertEquals(2, rows(new File(mpd, Fixtures.id(Fixtures.CONTACTS)), "ABPerson"));
		assertEquals(3, rows(new File(mpd, Fixtures.id(Fixtures.MESSAGES)), "message"));
		assertEquals(4, rows(new File(mpd, Fixtures.id(Fixtures.PHOTOS)), "ZGENERICASSET"));
	}

	@Test
	void wrongOrBlankPasswordDecryptsNothing() throws Exception {
		File other = Fixtures.encryptedBackup(temp);
		// run() is called on the test thread, and the status label is expected to be set when it
		// returns; a wrong password must leave no mpd folder.
		new BackupDecryptor(other.getPath(), other.getPath() + "/mpd", "wrong", false, window).run();
		assertEquals("Incorrect Password", passwordStatus());
		assertFalse(new File(other, "mpd").exists());

		// invokeLater is used rather than invokeAndWait because the blank-password dialog is modal
		// and would block this thread until closeDialog disposes it.
		SwingUtilities.invokeLater(() -> {
			((JTextField) Fixtures.get(window, "passwordField")).setText("  ");
			((ActionButton) Fixtures.get(window, "decryptButton")).doClick();
		});
		assertTrue(Fixtures.closeDialog().contains("Please enter the iTunes backup password"));
	}

	@Test
	void backupWithoutManifestMbdbIsReportedDamaged() throws Exception {
		File damaged = Fixtures.encryptedBackup(temp);
		new File(damaged, "Manifest.mbdb").delete();
		// The decryptor runs on its own thread because its damaged-backup dialog blocks it until
		// closeDialog disposes the dialog; join then waits for it to end.
		Thread decryptor = new Thread(new BackupDecryptor(damaged.getPath(), damaged.getPath() + "/mpd", Fixtures.PASSWORD, false, window));
		decryptor.start();
		assertTrue(Fixtures.closeDialog().contains("The iPhone's backup is either damaged or incomplete"));
		decryptor.join();
	}

	@Test
	void registeredRecoveryFindsEveryFileAndItsKey() throws Exception {
		File other = Fixtures.encryptedBackup(temp);
		// The registered flag is true here, and the test then reads the index that the run leaves
		// in window.currentBackup.
		new BackupDecryptor(other.getPath(), other.getPath() + "/mpd", Fixtures.PASSWORD, true, window).run();

		BackupIndex index = window.currentBackup;
		Set<String> ids = new HashSet<>();
		for (String domainPath : Fixtures.contents(false).keySet()) {
			ids.add(Fixtures.id(domainPath));
		}
		// Every fixture file must appear by its SHA-1 id, with none missing and none extra.
		assertEquals(ids, new HashSet<>(index.getFileIds()));

		String photo = Fixtures.id("CameraRollDomain-Media/DCIM/100APPLE/IMG_0001.JPG");
		FileRecord record = (FileRecord) index.getFiles().get(photo);
		// The record's first flag is its protection class, 3 or 4 in the fixture, and it selects
		// the class whose unwrapped KEY decrypts the file key.
		byte[] classKey = (byte[]) ((HashMap) index.getKeys().classes.get((int) record.getFlags()[0])).get("KEY");
		// Bytes 4 to 44 skip the 4-byte class number and take the 40-byte wrapped key: a 32-byte
		// key plus the 8 bytes that RFC 3394 adds.
		byte[] wrappedKey = BackupFileUtils.copyRange(record.getKey(), 4, 44);
		// Any key other than the class key fails the integrity check, so unwrapKey returns null
		// rather than a wrong key.
		assertNull(AesDecryptor.unwrapKey(new byte[32], wrappedKey));
		File plain = new File(temp, "IMG_0001.JPG");
		new AesDecryptor(AesDecryptor.unwrapKey(classKey, wrappedKey)).decryptFile(new File(other, photo), plain);
		// The plain text equals the fixture content, which shows that the file decrypted and that
		// its padding was removed.
		assertEquals("media IMG_0001.JPG", new String(Files.readAllBytes(plain.toPath())));
	}
}
