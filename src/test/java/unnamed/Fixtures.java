/*
 * Builds synthetic backups on disk and inspects and drives a live RecoveryWindow. contents
 * produces the SQLite databases and media files, keyed by domain-path, and each file is stored
 * under the SHA-1 of that name. unencryptedBackup writes them beside plain plists. encryptedBackup
 * writes a key bag derived from the password, wrapped class and file keys, a Manifest.mbdb
 * describing each file, and the encrypted files. The UI helpers read private fields by reflection,
 * poll conditions on the event thread, and wait until a modal dialog has entered its loop before
 * disposing it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Builds synthetic iPhone backups and drives a real RecoveryWindow for the tests. The pom points
 * user.home at target/test-home.
 */
final class Fixtures {

	/**
	 * Password of every encrypted fixture; encryptedBackup derives the key bag's password key from
	 * it.
	 */
	static final String PASSWORD = "open sesame";
	static final String CONTACTS = "HomeDomain-Library/AddressBook/AddressBook.sqlitedb";
	static final String MESSAGES = "HomeDomain-Library/SMS/sms.db";
	static final String NOTES = "HomeDomain-Library/Notes/notes.sqlite";
	static final String CALLS = "WirelessDomain-Library/CallHistory/call_history.db";
	static final String CALLS_IOS10 = "HomeDomain-Library/CallHistoryDB/CallHistory.storedata";
	static final String REMINDERS = "HomeDomain-Library/Calendar/Calendar.sqlitedb";
	static final String MEMOS = "MediaDomain-Media/Recordings/Recordings.db";
	static final String PHOTOS = "CameraRollDomain-Media/PhotoData/Photos.sqlite";
	/**
	 * Expected label texts in setCountLabels order: two items of each kind except three messages.
	 * The four camera-roll assets split by type identifier into two photos and two videos.
	 */
	static final String[] COUNTS = { "2 Contacts", "3 Messages", "2 Photos", "2 Videos", "2 Notes", "2 Calls", "2 Reminders", "2 Voice Memos" };

	/**
	 * Backup files are named by the 40-character hex SHA-1 of "domain-path".
	 */
	static String id(String domainPath) {
		return DigestUtils.sha1Hex(domainPath);
	}

	/**
	 * The default backup folder of the test home, emptied.
	 */
	static File emptyBackupRoot() throws Exception {
		// Deleting the whole root removes backups left there by earlier runs.
		File root = new File(BackupManager.getBackupRootDir());
		FileUtils.deleteDirectory(root);
		root.mkdirs();
		return root;
	}

	/**
	 * Every database and media file of a backup, by "domain-path", with two or more items of each
	 * kind.
	 */
	static Map<String, byte[]> contents(boolean ios10) throws Exception {
		// Insertion order is kept, so encryptedBackup assigns class keys to the same sequence of
		// files on every run.
		Map<String, byte[]> files = new LinkedHashMap<>();
		String person = "INSERT INTO ABPerson VALUES (?, ?, ?, ?, ?, ?)";
		String value = "INSERT INTO ABMultiValue VALUES (?, ?, ?, ?, ?)";
		// ABMultiValue ties values to a person through record_id: Alice has two values and Bob has
		// one.
		files.put(CONTACTS, database("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Organization TEXT, Department TEXT, JobTitle TEXT);"
				+ "CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, label INTEGER, value TEXT)",
				new Object[] { person, 1, "Alice", "Smith", "Acme", "Sales", "Manager" },
				new Object[] { person, 2, "Bob", "Jones", null, null, null },
				new Object[] { value, 1, 1, 3, 1, "+15550001" },
				new Object[] { value, 2, 1, 4, 2, "alice@example.com" },
				new Object[] { value, 3, 2, 3, 2, "+15550002" }));
		String handle = "INSERT INTO handle VALUES (?, ?, ?)";
		String message = "INSERT INTO message VALUES (?, ?, ?, ?, ?)";
		files.put(MESSAGES, database("CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT, uncanonicalized_id TEXT);"
				+ "CREATE TABLE message (ROWID INTEGER PRIMARY KEY, handle_id INTEGER, date INTEGER, text TEXT, is_from_me INTEGER)",
				new Object[] { handle, 1, "+15550001", "+15550001" }, new Object[] { handle, 2, "+15550002", null },
				new Object[] { message, 1, 1, 500000000, "Hello from Alice", 0 },
				new Object[] { message, 2, 1, 500000100, "Hi Alice", 1 },
				new Object[] { message, 3, 2, 500000200, "Bob calling back", 0 }));
		String note = "INSERT INTO ZNOTEBODY VALUES (?, ?)";
		files.put(NOTES, database("CREATE TABLE ZNOTEBODY (Z_PK INTEGER PRIMARY KEY, ZCONTENT TEXT)",
				new Object[] { note, 1, "<div>Buy milk</div>" }, new Object[] { note, 2, "Call the bank<br>tomorrow" }));
		// Calls are stored under a different file and table from iOS 10 on, matching the split
		// that countItems makes on BackupManager.iosTenOrLater.
		if (ios10) {
			String call = "INSERT INTO ZCALLRECORD VALUES (?, ?, ?, ?, ?)";
			files.put(CALLS_IOS10, database("CREATE TABLE ZCALLRECORD (Z_PK INTEGER PRIMARY KEY, ZADDRESS TEXT, ZDATE REAL, ZORIGINATED INTEGER, ZDURATION REAL)",
					new Object[] { call, 1, "+15550001", 500000000.5, 0, 61.0 }, new Object[] { call, 2, "+15550002", 500000100.5, 1, 122.0 }));
		} else {
			String call = "INSERT INTO call VALUES (?, ?, ?, ?, ?)";
			files.put(CALLS, database("CREATE TABLE call (ROWID INTEGER PRIMARY KEY, address TEXT, date INTEGER, flags INTEGER, duration INTEGER)",
					new Object[] { call, 1, "+15550001", 1400000000, 0, 61 }, new Object[] { call, 2, "+15550002", 1400000100, 1, 122 }));
		}
		String reminder = "INSERT INTO CalendarItem VALUES (?, ?, ?, ?, ?, ?)";
		files.put(REMINDERS, database("CREATE TABLE CalendarItem (ROWID INTEGER PRIMARY KEY, summary TEXT, description TEXT, completion_date INTEGER, start_date INTEGER, priority INTEGER)",
				new Object[] { reminder, 1, "Pay rent", "Before Friday", null, 500000000, 1 },
				new Object[] { reminder, 2, "Water plants", null, 500000100, 500000100, 9 }));
		String recording = "INSERT INTO ZRECORDING VALUES (?, ?)";
		files.put(MEMOS, database("CREATE TABLE ZRECORDING (Z_PK INTEGER PRIMARY KEY, ZPATH TEXT)",
				new Object[] { recording, 1, "/var/mobile/Media/Recordings/20120315 101530.m4a" },
				new Object[] { recording, 2, "/var/mobile/Media/Recordings/20120316 111213.m4a" }));
		String asset = "INSERT INTO ZGENERICASSET VALUES (?, ?, ?, ?, ?, ?)";
		// Rows 3 and 4 carry the movie type identifier, which puts them among the videos. All four
		// rows have a nonzero width and sort token, so the count query excludes none of them.
		files.put(PHOTOS, database("CREATE TABLE ZGENERICASSET (Z_PK INTEGER PRIMARY KEY, ZDIRECTORY TEXT, ZFILENAME TEXT, ZWIDTH INTEGER, ZSORTTOKEN REAL, ZUNIFORMTYPEIDENTIFIER TEXT)",
				new Object[] { asset, 1, "DCIM/100APPLE", "IMG_0001.JPG", 640, 1, "public.jpeg" },
				new Object[] { asset, 2, "DCIM/100APPLE", "IMG_0002.JPG", 640, 2, "public.jpeg" },
				new Object[] { asset, 3, "DCIM/100APPLE", "IMG_0003.MOV", 640, 3, "com.apple.quicktime-movie" },
				new Object[] { asset, 4, "DCIM/100APPLE", "IMG_0004.MOV", 640, 4, "com.apple.quicktime-movie" }));
		// Each media file's content is the text "media " plus its name, so a decrypted file can be
		// checked by its text.
		for (String name : new String[] { "IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.MOV", "IMG_0004.MOV" }) {
			files.put("CameraRollDomain-Media/DCIM/100APPLE/" + name, ("media " + name).getBytes());
		}
		files.put("MediaDomain-Media/Recordings/20120315 101530.m4a", "memo one".getBytes());
		files.put("MediaDomain-Media/Recordings/20120316 111213.m4a", "memo two".getBytes());
		return files;
	}

	/**
	 * Each row starts with its INSERT statement, followed by its values.
	 */
	private static byte[] database(String schema, Object[]... rows) throws Exception {
		File file = File.createTempFile("fixture", ".db");
		// Only the unique name is kept; the file is deleted so that the driver creates the
		// database itself.
		file.delete();
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
			// The schema is split on ';', so no single statement may contain a semicolon.
			for (String create : schema.split(";")) {
				connection.createStatement().execute(create);
			}
			for (Object[] row : rows) {
				// A row's first element is its INSERT, and the remaining elements bind to
				// parameters 1 onward.
				PreparedStatement insert = connection.prepareStatement((String) row[0]);
				for (int i = 1; i < row.length; i++) {
					insert.setObject(i, row[i]);
				}
				insert.executeUpdate();
			}
		}
		// The bytes are read after the connection closes, so the copy holds the whole database.
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		return bytes;
	}

	/**
	 * A null keyBag writes IsEncrypted false and no BackupKeyBag; any other keyBag is stored as
	 * BackupKeyBag with IsEncrypted true.
	 */
	private static void plists(File dir, String version, byte[] keyBag) throws Exception {
		dir.mkdirs();
		NSDictionary info = new NSDictionary();
		info.put("Device Name", "Test iPhone");
		// LoadBackupTask strips every non-letter from this value to pick the device icon, so
		// "iPhone6,1" gives "iPhone".
		info.put("Product Type", "iPhone6,1");
		info.put("Product Version", version);
		info.put("IMEI", "013977000000001");
		info.put("Last Backup Date", new Date());
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		NSDictionary manifest = new NSDictionary();
		manifest.put("IsEncrypted", keyBag != null);
		if (keyBag != null) {
			manifest.put("BackupKeyBag", keyBag);
		}
		PropertyListParser.saveAsXML(manifest, new File(dir, "Manifest.plist"));
	}

	/**
	 * An unencrypted backup; from iOS 10 on its files sit in two-character subfolders.
	 */
	static File unencryptedBackup(File dir, String version) throws Exception {
		// Only a version starting with "10" counts, so "10.3" is treated as iOS 10 but "11.0" is
		// not.
		boolean ios10 = version.startsWith("10");
		plists(dir, version, null);
		for (Map.Entry<String, byte[]> file : contents(ios10).entrySet()) {
			String id = id(file.getKey());
			// From iOS 10 on, the first two characters of the id name the subfolder the file is
			// written to.
			FileUtils.writeByteArrayToFile(new File(dir, (ios10 ? id.substring(0, 2) + "/" : "") + id), file.getValue());
		}
		return dir;
	}

	/**
	 * An encrypted iOS 9 backup with PASSWORD: a key bag of two class keys wrapped with the password
	 * key, Manifest.mbdb, where each record ends with one property, and every file encrypted under
	 * its own wrapped key.
	 */
	static File encryptedBackup(File dir) throws Exception {
		// Salt, class keys and file keys are new on every call, so two fixture backups never share
		// keys.
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[20];
		random.nextBytes(salt);
		// The same 10 iterations are written to the ITER tag below, so openBackup derives this
		// same password key.
		byte[] passwordKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(PASSWORD.toCharArray(), salt, 10, 256)).getEncoded();
		ByteArrayOutputStream bag = new ByteArrayOutputStream();
		// These are the bag's own attributes. The first UUID belongs to them, and each later UUID
		// starts a class key, as parseKeyBag reads it.
		tag(bag, "VERS", int4(3), "TYPE", int4(1), "UUID", new byte[16], "WRAP", int4(0), "SALT", salt, "ITER", int4(10));
		Map<Integer, byte[]> classKeys = new LinkedHashMap<>();
		for (int clas = 3; clas <= 4; clas++) {
			byte[] classKey = new byte[32];
			random.nextBytes(classKey);
			classKeys.put(clas, classKey);
			// WRAP 2 sets the bit that openBackup tests (2 & 2 != 0) before it unwraps WPKY with
			// the password key.
			tag(bag, "UUID", new byte[16], "CLAS", int4(clas), "WRAP", int4(2), "KTYP", int4(0), "WPKY", wrap(passwordKey, classKey));
		}
		plists(dir, "9.3.5", bag.toByteArray());

		ByteArrayOutputStream mbdb = new ByteArrayOutputStream();
		mbdb.write(new byte[] { 'm', 'b', 'd', 'b', 5, 0 });
		// clas alternates 3, 4, 3 and so on, because 7 - 3 = 4 and 7 - 4 = 3, so the files use
		// both class keys.
		int clas = 3;
		for (Map.Entry<String, byte[]> file : contents(false).entrySet()) {
			// The limit of 2 cuts only at the first '-', so "HomeDomain-Library/SMS/sms.db" gives
			// the domain HomeDomain and the path Library/SMS/sms.db.
			String[] domainPath = file.getKey().split("-", 2);
			byte[] fileKey = new byte[32];
			random.nextBytes(fileKey);
			ByteArrayOutputStream key = new ByteArrayOutputStream();
			// The key field is the 4-byte class followed by the 40-byte wrapped file key, 44 bytes
			// in all, which the test takes apart again with copyRange(4, 44).
			key.write(int4(clas));
			key.write(wrap(classKeys.get(clas), fileKey));
			// Each of the five fields is a 2-byte big-endian length followed by its bytes; a null
			// field is written as two 0xFF bytes with no data.
			for (byte[] field : new byte[][] { domainPath[0].getBytes(), domainPath[1].getBytes(), null, null, key.toByteArray() }) {
				mbdb.write(field == null ? new byte[] { -1, -1 } : ByteBuffer.allocate(2).putShort((short) field.length).array());
				mbdb.write(field == null ? new byte[0] : field);
			}
			// The 40-byte block starts with a fixed 2-byte value. From offset 30 it holds the
			// 8-byte plain size, the class byte and a count of one property.
			ByteBuffer block = ByteBuffer.allocate(40).putShort((short) 0x81A4);
			block.position(30);
			block.putLong(file.getValue().length).put((byte) clas).put((byte) 1);
			mbdb.write(block.array());
			// The single property is a length-prefixed name followed by a length-prefixed value.
			mbdb.write(new byte[] { 0, 4, 'n', 'a', 'm', 'e', 0, 2, 'o', 'k' });
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Each file is encrypted with PKCS#7 padding and a zero IV under its own file key, the
			// scheme that AesDecryptor.decryptFile reverses.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(new byte[16]));
			FileUtils.writeByteArrayToFile(new File(dir, id(file.getKey())), cipher.doFinal(file.getValue()));
			clas = 7 - clas;
		}
		FileUtils.writeByteArrayToFile(new File(dir, "Manifest.mbdb"), mbdb.toByteArray());
		return dir;
	}

	/**
	 * Arguments alternate between tag name and byte value. Each pair is written as the tag bytes,
	 * a 4-byte big-endian length and the value.
	 */
	private static void tag(ByteArrayOutputStream out, Object... tagsAndValues) throws Exception {
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			byte[] value = (byte[]) tagsAndValues[i + 1];
			out.write(((String) tagsAndValues[i]).getBytes());
			out.write(int4(value.length));
			out.write(value);
		}
	}

	private static byte[] int4(int value) {
		// Big-endian, the ByteBuffer default, as parseKeyBag and openBackup read these values.
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * RFC 3394 wrap: the output is 8 bytes longer than the key, so a 32-byte key gives 40 bytes.
	 */
	static byte[] wrap(byte[] kek, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AESWrap");
		cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		return cipher.wrap(new SecretKeySpec(key, "AES"));
	}

	/**
	 * Starts the window as the program does, on the Swing event thread.
	 */
	static RecoveryWindow showWindow() throws Exception {
		// The one-element array lets the lambda hand the window back from the event thread.
		RecoveryWindow[] window = new RecoveryWindow[1];
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new RecoveryWindow();
			window[0].showWindow();
		});
		return window[0];
	}

	static void close(RecoveryWindow window) throws Exception {
		// Disposes the frame held in the window's private instance field, on the event thread.
		SwingUtilities.invokeAndWait(() -> ((Window) get(window, "instance")).dispose());
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) {
		try {
			// getDeclaredField looks only in the object's own class, not its superclasses; any
			// failure becomes an IllegalStateException that fails the test.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			boolean[] met = new boolean[1];
			// Each check runs on the event thread, so it reads component state between events
			// rather than during one.
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
			if (met[0]) {
				return;
			}
			Thread.sleep(50);
		}
		// This is reached after 400 failed checks, about 20 seconds plus the time the checks take.
		fail("timed out waiting for " + what);
	}

	/**
	 * Waits for a dialog, closes it and returns its title and the text of its labels.
	 */
	static String closeDialog() throws Exception {
		JDialog[] dialog = new JDialog[1];
		waitFor("a dialog", () -> {
			// If several dialogs are showing, the last one that Window.getWindows lists is kept.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog[0] = (JDialog) w;
				}
			}
			// The wait also needs every thread that is inside Dialog.show() to have reached its
			// secondary loop.
			return dialog[0] != null && modalLoopsEntered();
		});
		// The title comes first, then each label's text on its own line.
		StringBuilder text = new StringBuilder(dialog[0].getTitle());
		SwingUtilities.invokeAndWait(() -> {
			// Reading the labels and disposing the dialog happen in one event-thread step.
			labels(dialog[0], text);
			dialog[0].dispose();
		});
		return text.toString();
	}

	/**
	 * RecoveryTask shows its modal dialog off the event thread; disposed before show() enters its
	 * secondary loop, the dialog leaves that thread blocked for ever.
	 */
	private static boolean modalLoopsEntered() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			String frames = Arrays.toString(stack);
			// A stack that is in Dialog.show but not yet in WaitDispatchSupport.enter belongs to a
			// dialog that is still opening.
			if (frames.contains("java.awt.Dialog.show(") && !frames.contains("WaitDispatchSupport.enter(")) {
				return false;
			}
		}
		return true;
	}

	private static void labels(Container container, StringBuilder text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel) {
				text.append('\n').append(((JLabel) c).getText());
			}
			// A JLabel is also a Container, so the recursion visits it too, and nested panels are
			// searched at every depth.
			if (c instanceof Container) {
				labels((Container) c, text);
			}
		}
	}

	static String[] countLabels() {
		// The order matches setCountLabels and COUNTS, so assertArrayEquals compares label by
		// label.
		return new String[] { RecoveryWindow.contactsValue.getText(), RecoveryWindow.textValue.getText(), RecoveryWindow.photoValue.getText(),
				RecoveryWindow.videoValue.getText(), RecoveryWindow.notesValue.getText(), RecoveryWindow.historyValue.getText(),
				RecoveryWindow.remindersValue.getText(), RecoveryWindow.voiceMemoValue.getText() };
	}
}
