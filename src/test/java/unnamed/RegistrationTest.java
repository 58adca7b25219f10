/*
 * Tests the software id and licence handling. The id kept in sid.txt must be stable and must come
 * back unchanged after the file is deleted. A serial the check refuses must be neither accepted
 * nor honoured when written straight into the licence file. The window's Register button must warn
 * on a blank email and refuse that serial, leaving the window unregistered.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RegistrationTest {

	private static final String WRONG_SERIAL = "0123456789abcdef0123456789abcdef";

	/**
	 * The licence sits in the real user profile, not a temp folder, and sid.txt is expected in the
	 * same directory.
	 */
	private static File licenseFile() {
		return new File(System.getProperty("user.home"), "Library/Application Support/ExampleVendor/ExampleApp/license.txt");
	}

	@Test
	void softwareIdIsStableAndKeptInSidTxt() throws Exception {
		// The licence directory and the sid file path are set up before the first getSid call.
		LicenseManager.ensureLicenseDir();
		BackupManager.initSidFilePath();
		String sid = BackupManager.getSid();

		// The pattern is twenty upper-case hex digits followed by the fixed suffix 11POSX.
		assertTrue(sid.matches("[0-9A-F]{20}11POSX"), sid);
		assertEquals(sid, BackupManager.getSid());
		File sidFile = new File(licenseFile().getParentFile(), "sid.txt");
		assertEquals(sid, new String(Files.readAllBytes(sidFile.toPath())));
		// The id must survive deletion of sid.txt, so a later getSid still returns the same value.
		sidFile.delete();
		assertEquals(sid, BackupManager.getSid());
	}

	@Test
	void wrongSerialIsRefusedAndNotSaved() throws Exception {
		licenseFile().delete();
		assertFalse(LicenseManager.activateLicense("me@example.com", WRONG_SERIAL));
		assertFalse(licenseFile().exists());
		assertFalse(LicenseManager.hasValidLicense());

		// Writing the email and serial straight into the file checks that hasValidLicense tests
		// the serial, not only that the file exists.
		Files.write(licenseFile().toPath(), Arrays.asList("me@example.com", WRONG_SERIAL));
		assertFalse(LicenseManager.hasValidLicense());
	}

	@Test
	void registerWarnsOfABlankEmailAndRefusesAWrongSerial() throws Exception {
		Fixtures.emptyBackupRoot();
		RecoveryWindow window = Fixtures.showWindow();
		try {
			ActionButton register = Fixtures.get(window, "registerButton");
			// The click goes through invokeLater because it opens a dialog that would otherwise
			// hold this thread. closeDialog returns the dialog's text, and the text is then
			// checked.
			SwingUtilities.invokeLater(register::doClick);
			assertTrue(Fixtures.closeDialog().contains("Please enter your email address"));
			// A blank email also turns its label red.
			assertEquals(Color.RED, ((JLabel) Fixtures.get(window, "emailLabel")).getForeground());

			SwingUtilities.invokeLater(() -> {
				((JTextField) Fixtures.get(window, "emailField")).setText("me@example.com");
				((JTextField) Fixtures.get(window, "serialKeyField")).setText(WRONG_SERIAL);
				register.doClick();
			});
			assertTrue(Fixtures.closeDialog().contains("Registration unsuccessful"));
			assertFalse(window.registered);
			// After a refusal the frame title keeps the unregistered mark and the register button
			// stays on screen.
			assertTrue(((Frame) Fixtures.get(window, "instance")).getTitle().contains("(Unregistered)"));
			assertTrue(register.isShowing());
		} finally {
			Fixtures.close(window);
		}
	}
}
