/*
 * Drives the recovery window and RecoveryTask against generated backups: one plain, one encrypted,
 * and per-test variants built in a temp folder. The window is opened once for the class and shared
 * by every test. Tests pick backups through the combo and wait for the contacts label to change.
 * They check what selection shows, the first-item-only limit of the recover button, the full
 * output of RecoveryTask run directly, the iOS 10 subfolder layout, and the skipping of kinds
 * whose databases were deleted.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnencryptedBackupTest {

	private static File backup;
	private static File encrypted;
	private static RecoveryWindow window;

	/**
	 * A fresh folder for each test, used as the recovery destination or to hold variant backups.
	 */
	@TempDir
	File temp;

	@BeforeAll
	static void showWindow() throws Exception {
		File root = Fixtures.emptyBackupRoot();
		backup = Fixtures.unencryptedBackup(new File(root, "plain"), "9.3.5");
		encrypted = Fixtures.encryptedBackup(new File(root, "locked"));
		window = Fixtures.showWindow();
	}

	@AfterAll
	static void closeWindow() throws Exception {
		Fixtures.close(window);
	}

	/**
	 * Selects the backup in the combo, as a user does, and waits until it is loaded.
	 */
	private static void select(File dir) throws Exception {
		JComboBox<?> combo = Fixtures.get(window, "backupCombo");
		SwingUtilities.invokeAndWait(() -> {
			// A placeholder is set first so the wait below ends only when loading writes a new
			// value. Without it, the previous backup's text would end the wait at once.
			RecoveryWindow.contactsValue.setText("?");
			for (int i = 0; i < combo.getItemCount(); i++) {
				// Each item is matched by building a File from its path and comparing it with the
				// requested directory.
				if (new File(((BackupItem) combo.getItemAt(i)).path).equals(dir)) {
					combo.setSelectedIndex(i);
				}
			}
		});
		Fixtures.waitFor("the backup to load", () -> !RecoveryWindow.contactsValue.getText().equals("?"));
	}

	private static boolean passwordPanelShowing() {
		return ((JTextField) Fixtures.get(window, "passwordField")).isShowing();
	}

	/**
	 * Loads the backup and runs RecoveryTask on its own thread instead of using the recover
	 * button. The test below expects this path to write every item.
	 */
	private static String recoverFully(File dir, File out) throws Exception {
		BackupManager.showBackupDetails(dir.getPath());
		out.mkdirs();
		Thread task = new Thread(new RecoveryTask(dir.getPath(), out.getPath(), false, window));
		task.start();
		// The dialog is collected before join, since the task shows it and may not finish until it
		// is closed.
		String dialog = Fixtures.closeDialog();
		task.join();
		return dialog;
	}

	private static String read(File out, String path) throws Exception {
		return new String(Files.readAllBytes(new File(out, path).toPath()));
	}

	private static int count(File out, String folder) {
		// list() returns null for a missing folder, so this throws NullPointerException there.
		return new File(out, folder).list().length;
	}

	@Test
	void selectingABackupShowsItsCountsOrThePasswordPanel() throws Exception {
		select(backup);
		assertArrayEquals(Fixtures.COUNTS, Fixtures.countLabels());
		assertFalse(passwordPanelShowing());

		select(encrypted);
		// An encrypted backup blanks all eight count labels.
		assertArrayEquals(new String[] { "", "", "", "", "", "", "", "" }, Fixtures.countLabels());
		assertTrue(passwordPanelShowing());
	}

	@Test
	void unregisteredRecoveryWritesTheFirstItemOfEachKind() throws Exception {
		select(backup);
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) Fixtures.get(window, "destinationField")).setText(temp.getPath());
			((ActionButton) Fixtures.get(window, "recoverButton")).doClick();
		});
		assertTrue(Fixtures.closeDialog().contains("Only the first item of each kind was recovered"));

		assertEquals(1, count(temp, "Contacts/vCards"));
		// Two lines means the CSV header plus one contact row.
		assertEquals(2, read(temp, "Contacts/contacts-backup.csv").trim().split("\\R").length);
		// Splitting on the marker yields one more piece than there are markers, hence the minus
		// one.
		assertEquals(1, read(temp, "Text-Messages/textmessages-backup.txt").split("--------- SMS").length - 1);
		assertEquals(1, read(temp, "Text-Messages/textmessages-backup.html").split("class='(incoming|outgoing)'").length - 1);
		assertEquals(1, read(temp, "Notes/notes-backup.txt").split("--------- Note").length - 1);
		assertEquals(2, read(temp, "Call-History/CallHistory.csv").trim().split("\\R").length);
		assertEquals(2, read(temp, "Reminders/Reminders.csv").trim().split("\\R").length);
		assertEquals(1, count(temp, "Pictures"));
		assertEquals(1, count(temp, "Videos"));
		assertEquals(1, count(temp, "Voice-Memos"));
	}

	@Test
	void recoveryBehindTheLicenceCheckWritesEveryItem() throws Exception {
		assertFalse(recoverFully(backup, temp).contains("Only the first item"));

		// The exact vCard text fixes the field order, the name given both as N and as FN, and the
		// organisation and department joined by a semicolon.
		assertEquals("BEGIN:VCARD\nVERSION:3.0\nN;CHARSET=UTF-8:Smith;Alice\nFN;CHARSET=UTF-8:Alice Smith\n"
				+ "ORG;CHARSET=utf-8;ENCODING=QUOTED-PRINTABLE:Acme;Sales\nTITLE;CHARSET=UTF-8:Manager\n"
				+ "TEL;CHARSET=UTF-8;TYPE=CELL:+15550001\nEMAIL;CHARSET=UTF-8;TYPE=HOME:alice@example.com\nEND:VCARD\n",
				read(temp, "Contacts/vCards/Alice Smith.vcf"));
		assertTrue(read(temp, "Contacts/vCards/Bob Jones.vcf").contains("TEL;CHARSET=UTF-8;TYPE=HOME:+15550002"));
		// The contact column joins phone and email with " | ". Bob has no email, so only his phone
		// is listed.
		assertEquals("First Name,Last Name,Contact(s)\nAlice,Smith,+15550001 | alice@example.com\nBob,Jones,+15550002\n",
				read(temp, "Contacts/contacts-backup.csv"));
		String html = read(temp, "Text-Messages/textmessages-backup.html");
		String text = read(temp, "Text-Messages/textmessages-backup.txt");
		// 500000000 seconds after 2001-01-01 UTC, the device's epoch
		String sent = new SimpleDateFormat("MMM dd yyyy HH:mm:ss a zzz").format(new Date(1478307200000L));
		assertTrue(text.contains("+15550001," + sent + ",Hello from Alice"));
		for (String message : new String[] { "Hello from Alice", "Hi Alice", "Bob calling back" }) {
			assertTrue(html.contains(message) && text.contains(message), message);
		}
		assertTrue(html.contains("Text Message communication with Alice Smith"));
		assertTrue(read(temp, "Notes/notes-backup.txt").contains("Buy milk") && read(temp, "Notes/notes-backup.html").contains("Call the bank<br>tomorrow"));
		String calls = read(temp, "Call-History/CallHistory.csv");
		assertTrue(calls.contains("+15550001,") && calls.contains(",Incoming,61") && calls.contains(",Outgoing,122"));
		assertTrue(read(temp, "Call-History/CallHistory.html").contains("<td>Alice Smith</td>"));
		String reminders = read(temp, "Reminders/Reminders.csv");
		// Reminder columns run title, notes, status, due date, priority. An empty notes field
		// leaves two commas side by side.
		assertTrue(reminders.contains("Pay rent,Before Friday,Remaining," + sent + ",High") && reminders.contains("Water plants,,Completed,") && reminders.contains(",Low"));
		assertTrue(read(temp, "Reminders/Reminders.html").contains("<td>Pay rent</td>"));
		assertEquals("media IMG_0002.JPG", read(temp, "Pictures/IMG_0002.JPG"));
		assertEquals(Arrays.asList("IMG_0003.MOV", "IMG_0004.MOV"), Arrays.asList(new File(temp, "Videos").list()).stream().sorted().toList());
		// Voice-memo names come from their dates as month-day-year-hour-minute-second with a .m4r
		// extension.
		assertEquals("memo one", read(temp, "Voice-Memos/03-15-2012-10-15-30.m4r"));
		assertEquals("memo two", read(temp, "Voice-Memos/03-16-2012-11-12-13.m4r"));
	}

	@Test
	void ios10BackupIsCountedAndRecoveredFromItsSubfolders() throws Exception {
		File ios10 = Fixtures.unencryptedBackup(new File(temp, "ios10"), "10.3");
		File out = new File(temp, "out");
		BackupManager.showBackupDetails(ios10.getPath());
		// countItems reads the iOS 10 subfolder layout and gives the same labels as the 9.3.5
		// backup.
		assertArrayEquals(Fixtures.COUNTS, LoadBackupTask.countItems(ios10.getPath()));

		recoverFully(ios10, out);
		// Three lines are the header plus two calls, against two lines in the unregistered test,
		// because this path has no first-item limit.
		assertEquals(3, read(out, "Call-History/CallHistory.csv").trim().split("\\R").length);
		assertEquals(2, count(out, "Contacts/vCards"));
		assertEquals(2, count(out, "Pictures"));
		assertEquals(2, count(out, "Voice-Memos"));
	}

	@Test
	void missingDatabasesSkipTheirKindsAndTheRestIsRecovered() throws Exception {
		File partial = new File(temp, "partial");
		FileUtils.copyDirectory(backup, partial);
		new File(partial, Fixtures.id(Fixtures.NOTES)).delete();
		new File(partial, Fixtures.id(Fixtures.MEMOS)).delete();
		File out = new File(temp, "out");
		BackupManager.showBackupDetails(partial.getPath());
		// Index 4 is the notes label, which reads 0 once its database is gone.
		assertEquals("0 Notes", LoadBackupTask.countItems(partial.getPath())[4]);

		// Missing databases must not raise the failure message, and their output folders must not
		// be created.
		assertFalse(recoverFully(partial, out).contains("could not be recovered"));
		assertFalse(new File(out, "Notes").exists());
		assertFalse(new File(out, "Voice-Memos").exists());
		assertEquals(2, count(out, "Contacts/vCards"));
		// Reminders still has its header plus both rows.
		assertEquals(3, read(out, "Reminders/Reminders.csv").trim().split("\\R").length);
	}
}
