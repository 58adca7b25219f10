package unnamed;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Loads a selected backup: sets the device image, then shows the password panel for an encrypted
 * backup, or the backup panel with how many items of each kind RecoveryTask would recover.
 * Window changes are made on the Swing event thread, after the window that started the task is
 * built.
 */
public final class LoadBackupTask implements Runnable {

	private static final String quicktimeMovie = "com.apple.quicktime-movie";

	private final String path;
	private final RecoveryWindow window;

	protected LoadBackupTask(String path, RecoveryWindow window) {
		this.path = path;
		this.window = window;
	}

	@Override
	public final void run() {
		SwingUtilities.invokeLater(() -> {
			window.setLoading(true);
			window.setLoadingMessage("Loading backup...");
		});

		BackupFileUtils fileUtils = new BackupFileUtils();
		String product = plistValue(fileUtils.readPlistObject(path + "/Info.plist"), "Product Type");
		boolean encrypted = plistValue(fileUtils.readPlistObject(path + "/Manifest.plist"), "IsEncrypted").equalsIgnoreCase("true");
		String device = product.replaceAll("[^A-Za-z]", "");

		// An encrypted backup blanks the counts; the password panel then keeps recovery disabled.
		String[] counts = encrypted ? new String[8] : countItems(path);
		SwingUtilities.invokeLater(() -> {
			window.setLoadingMessage("");
			window.setLoading(false);
			window.setDeviceIcon(device);
			setCountLabels(counts);
			if (encrypted) {
				window.showPasswordPanel();
			} else {
				window.showBackupPanel();
			}
		});
	}

	private static String plistValue(Object plist, String key) {
		NSObject value = plist instanceof NSDictionary ? ((NSDictionary) plist).objectForKey(key) : null;
		return value == null ? "" : value.toString();
	}

	/**
	 * Counts from the same files, tables and conditions as RecoveryTask's queries. The order is
	 * that of the labels in setCountLabels.
	 */
	protected static String[] countItems(String dir) {
		boolean mediaDbFound = new File(dir + "/bedec6d42efe57123676bfa31e98ab68b713195f").exists();
		String mediaDb = mediaDbFound ? dir + "/bedec6d42efe57123676bfa31e98ab68b713195f"
				: dir + BackupManager.resolvePath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25");
		String assets = "SELECT COUNT(DISTINCT Z_PK) FROM ZGENERICASSET WHERE ZWIDTH != ? AND ZSORTTOKEN != ? AND ZUNIFORMTYPEIDENTIFIER ";

		int photos = mediaDbFound ? count(mediaDb, "SELECT COUNT(DISTINCT primaryKey) FROM Photo WHERE duration = ?", 0)
				: count(mediaDb, assets + "!= ?", 0, 0, quicktimeMovie);
		int videos = mediaDbFound ? count(mediaDb, "SELECT COUNT(DISTINCT primaryKey) FROM Photo WHERE duration > ?", 0)
				: count(mediaDb, assets + "= ?", 0, 0, quicktimeMovie);
		int messages = count(dir + BackupManager.resolvePath("3d0d7e5fb2ce288813306e4d4636395e047a3d28"), BackupManager.iosSixOrLater
				? "SELECT COUNT(*) FROM message WHERE ROWID > ?" : "SELECT COUNT(*) FROM message WHERE ROWID > ? AND address IS NOT NULL", 0);
		int calls = BackupManager.iosTenOrLater
				? count(dir + BackupManager.resolvePath("5a4935c78a5255723f707230a451d79c540d2741"), "SELECT COUNT(*) FROM ZCALLRECORD")
				: count(dir + BackupManager.resolvePath("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca"), "SELECT COUNT(*) FROM call");

		return new String[] {
				count(dir + BackupManager.resolvePath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"), "SELECT COUNT(*) FROM ABPerson") + " Contacts",
				messages + " Messages",
				photos + " Photos",
				videos + " Videos",
				count(dir + BackupManager.resolvePath("ca3bc056d4da0bbf88b5fb3be254f3b7147e639c"), "SELECT COUNT(*) FROM ZNOTEBODY") + " Notes",
				calls + " Calls",
				count(dir + BackupManager.resolvePath("2041457d5fe04d39d0ab481178355df6781e6858"), "SELECT COUNT(*) FROM CalendarItem") + " Reminders",
				count(dir + BackupManager.resolvePath("303e04f2a5b473c5ca2127d65365db4c3e055c05"), "SELECT COUNT(DISTINCT ZPATH) FROM ZRECORDING") + " Voice Memos" };
	}

	/**
	 * A database that is missing or unreadable counts 0.
	 */
	private static int count(String db, String sql, Object... values) {
		if (!new File(db).isFile()) {
			return 0;
		}
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			ResultSet resultSet = statement.executeQuery();
			return resultSet.next() ? resultSet.getInt(1) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A null count blanks its label.
	 */
	protected static void setCountLabels(String[] counts) {
		JLabel[] labels = { RecoveryWindow.contactsValue, RecoveryWindow.textValue, RecoveryWindow.photoValue,
				RecoveryWindow.videoValue, RecoveryWindow.notesValue, RecoveryWindow.historyValue,
				RecoveryWindow.remindersValue, RecoveryWindow.voiceMemoValue };
		for (int i = 0; i < labels.length; i++) {
			labels[i].setText(counts[i] == null ? "" : counts[i]);
		}
	}
}
