/*
 * Reads an iOS backup folder and exports its contacts, text messages, photos, videos, notes, call
 * history, reminders and voice memos as HTML, CSV, text, vCard and media files under an output
 * folder, reporting progress to a RecoveryWindow. run() first checks Manifest.plist; an encrypted
 * backup is decrypted into an mpd subfolder that is emptied at the end, and then each recover
 * method runs in a fixed order. Every step opens its SQLite database through openDatabase, which
 * closes the previous connection held in the shared connection field. A failing step clears the
 * shared succeeded flag instead of stopping the run. The contact-name map filled while exporting
 * text messages is later used to label call history, and the media domain chosen by the photo and
 * video steps decides which key copyMediaFile hashes to find each file.
 */
package unnamed;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

/**
 * Meant for one run() per instance: run() appends the mpd folder to the backupDir field, so a
 * second run on the same object would look one level deeper again.
 */
public final class RecoveryTask implements Runnable {
	/**
	 * Shared by every recover step; openDatabase closes whatever the previous step left open
	 * before replacing it, and run() closes the last one.
	 */
	private Connection connection = null;
	private ResultSet resultSet = null;
	/**
	 * Keyed by each ABMultiValue value as stored, holding "First Last" with '' for a missing part,
	 * so First Ann with no Last gives "Ann ". Filled by recoverTextMessages and read by
	 * recoverCallHistory, which is why that order in run() matters.
	 */
	private HashMap contactNames = new HashMap();
	private Statement statement = null;
	private String backupDir = null;
	private String outputDir = null;
	private File contactFile;
	/**
	 * mediaDbFound and cameraRoll record which media database recoverPhotos or recoverVideos
	 * found; both stay false when neither file exists, so neither copy branch runs.
	 */
	private boolean mediaDbFound = false;
	private boolean cameraRoll  =  false;
	private File mediaFile;
	private File outputFile;
	private File sourceFile;
	private File destFile;
	/**
	 * Prefix of the key that copyMediaFile hashes; recoverPhotos and recoverVideos set it to the
	 * media or camera-roll domain before any copy.
	 */
	private String mediaDomain =  "MediaDomain-Media";
	/**
	 * When true, each export writes only its first item; the rest of the rows are still read or
	 * the loop breaks, depending on the step.
	 */
	private boolean firstOnly = true;
	private String label = "";
	private RecoveryWindow listener;
	/**
	 * Starts true for each run and is cleared by any step that hits an exception; passed to
	 * openBackupDialog at the end.
	 */
	private boolean succeeded = true;
	/**
	 * True only after a successful decryption, so that the decrypted copy is cleared at the end of
	 * run().
	 */
	private boolean recovered = false;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss a zzz");

	@Override
	public final void run() {
		// An unreadable or missing Manifest.plist also counts as encrypted, so such a backup goes
		// through the window checks below as well.
		if(isEncrypted()) {
			// Without registration, a loaded backup and a current backup on the window, the
			// encrypted dialog is shown and nothing is exported.
			if (!listener.registered ||  !listener.backupLoaded || listener.currentBackup == null) {
				listener.showEncryptedDialog();
				return;
			} else if (listener.backupLoaded && listener.currentBackup != null) {
				listener.setLoading(true);
				listener.setLoadingMessage("Analyzing...");

				try {
					// Waits one second after showing the message; an interrupt only shortens the
					// wait.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {

				}

				// Changes the field itself, and every step below receives this field, so all of
				// them read the decrypted copy in the mpd subfolder.
				backupDir += BackupFileUtils.fileSeparator+"mpd";
				File targetPath = new File(backupDir);

				if (!targetPath.exists()) {
					targetPath.mkdirs();
				}

				listener.setLoadingMessage("Recovering...");

				try {
					BackupExtractor backupExtractor = new BackupExtractor();
					// A decryption failure ends the run here: the error is logged and the window
					// reopens with success false, with no export at all.
					backupExtractor.decryptBackup(listener.currentBackup, this.listener, backupDir);
					recovered = true;
				} catch (Exception e) {
					ErrorLog.log(e.getMessage());
					listener.setLoading(false);
					listener.openBackupDialog(outputDir, firstOnly, false);
					return;
				}
			}
		} else {
			// An unencrypted backup is read in place, so nothing is cleared at the end.
			recovered = false;
		}

		succeeded = true;

		listener.setLoading(true);

		listener.setLoadingMessage("Recovering Contacts...");
		// Each step logs and clears succeeded on its own failure and returns, so the later steps
		// still run.
		recoverContactsCsv(backupDir);
		recoverContacts(backupDir);

		listener.setLoadingMessage("Recovering Text Messages...");
		recoverSmsBackup(backupDir);
		// recoverTextMessages fills contactNames, which recoverCallHistory reads further down;
		// moving call history earlier would leave its HTML without names.
		recoverTextMessages(backupDir);

		listener.setLoadingMessage("Recovering Images...");
		// recoverPhotos and recoverVideos each choose mediaDomain again from the same two files,
		// so both pick the same database.
		recoverPhotos(backupDir);

		listener.setLoadingMessage("Recovering Videos...");
		recoverVideos(backupDir);

		listener.setLoadingMessage("Recovering Notes...");
		recoverNotes(backupDir);

		listener.setLoadingMessage("Recovering Call History...");
		recoverCallHistory(backupDir);

		listener.setLoadingMessage("Recovering Reminders...");
		recoverReminders(backupDir);

		listener.setLoadingMessage("Recovering Voice Memos...");
		recoverVoiceMemos(backupDir);

		try {
			// Closes the connection left by the last step; a close error is ignored.
			if (connection != null)
				connection.close();
		} catch (Exception e) { }
		
		// Only the decrypted copy is cleared; an unencrypted backup folder is left untouched.
		if(recovered)
			clearDirectory(backupDir);

		listener.setLoading(false);
		// Reports false if any step cleared succeeded, even when the other categories were
		// exported.
		listener.openBackupDialog(outputDir, firstOnly, succeeded);
	}//run
	
	/**
	 * Each top-level file is first truncated to zero bytes by opening and closing an output
	 * stream, then deleted. A subdirectory cannot be opened as a stream, so its exception skips it
	 * and it stays; an error on any file is ignored and the loop goes on.
	 */
	private static void clearDirectory(String directory) {
		File dir = new File(directory);
		
		if(!dir.exists() || !dir.isDirectory())
			return;
		
		File[] files = dir.listFiles();
		
		for(File file: files) {
			try {
				FileOutputStream outStream = new FileOutputStream(file);
				outStream.close();
				
				if(file.exists())
					file.delete();

			} catch (Exception io) { }
		}
	}
	
	/**
	 * Reads the IsEncrypted key of Manifest.plist in backupDir; only the value false, in any case,
	 * means unencrypted. Any exception, such as from a missing file or a missing key, falls into
	 * the catch and counts as encrypted.
	 */
	private boolean isEncrypted() {
		File manifestFile = new File(backupDir + "/Manifest.plist");
		String encrypted;

		try {
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(manifestFile);
			String isEncrypted = rootDict.objectForKey("IsEncrypted").toString();

			if(isEncrypted.equalsIgnoreCase("false"))
				encrypted = "Unencrypted";
			else
				encrypted = "Encrypted";

		} catch(Exception e) {
			encrypted = "Encrypted";
		}

		if(encrypted.equalsIgnoreCase("Encrypted"))
			return true;

		return false;
	}

	/**
	 * Stores the settings only; backupDir is the backup root that holds Manifest.plist, and
	 * listener must be non-null because run() calls it on every path.
	 */
	protected RecoveryTask(String backupDir, String outputDir, boolean firstOnly, RecoveryWindow listener) {
		this.backupDir = backupDir;
		this.outputDir = outputDir;
		this.firstOnly = firstOnly;
		this.listener =  listener;
	}

	/**
	 * Writes textmessages-backup.html with one section per conversation, conversations newest
	 * first and their messages oldest first. It first opens the contacts database to fill
	 * contactNames, then the message database; iOS 6 and later group messages by handle, older
	 * layouts by message group.
	 */
	private void recoverTextMessages(String backupDir) {
		FileWriter fileWriter = null;
		try {
			// Opened without an existence check; if this database cannot be opened or queried, the
			// catch clears succeeded before the HTML file is even created.
			connection = openDatabase(backupDir + BackupManager.resolvePath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"));
			
			statement = connection.createStatement();
			// CASE turns a missing first or last name into '' so that map values never hold the
			// text null; DISTINCT drops repeated value and person pairs.
			resultSet = statement.executeQuery("select DISTINCT record_id, CASE WHEN ab.First IS NULL THEN '' ELSE ab.First END First, CASE WHEN ab.Last IS NULL THEN '' ELSE ab.Last END Last, value from ABMultiValue, ABPerson ab where value IS NOT NULL AND record_id=ab.ROWID");
			
			while (resultSet.next()) {
				// A value shared by two people keeps the name from the later row.
				contactNames.put(resultSet.getString("value"), resultSet.getString("First") + " " + resultSet.getString("Last"));
			}
			
			File folder = new File(outputDir + BackupManager.fileSeparator + "Text-Messages");
			if (!folder.exists())
				folder.mkdirs();

			// Replaces any earlier file of this name; the finally block closes it on every path.
			fileWriter = new FileWriter(outputDir + BackupManager.fileSeparator + "Text-Messages" + BackupManager.fileSeparator + "textmessages-backup.html");
			
			fileWriter.append("<html><head><title>Text Message recovery by CellKeeper</title>");
			fileWriter.append("<style>");
			fileWriter.append(" .message-address { border-top: 1px dotted #CCCCCC; border-bottom: 1px solid #CCCCCC; width: 100%; margin: 100px 0 15px; font-size: 16px; font-weight: bold; }");
			fileWriter.append(" .incoming { width: 425px; padding:10px; background-color:#EAEAEA; border-radius: 3px; word-wrap: break-word; float: left; }");
			fileWriter.append(" .outgoing { width: 425px; padding:10px; background-color:#00F435; border-radius: 3px; word-wrap: break-word;  float: right; }");
			fileWriter.append(" .incoming-date { width: 400px; background-color:white; border-radius: 3px; word-wrap: break-word; float: right; text-align: left; vertical-align: middle; margin: 0 20px; font-weight: bold;}");
			fileWriter.append(" .outgoing-date { width: 400px; background-color:white; border-radius: 3px; word-wrap: break-word; float: left; text-align: right; vertical-align: middle; margin: 0 20px; font-weight: bold;}");
			fileWriter.append("</style>");
			fileWriter.append("</head><body>");
			fileWriter.append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
			fileWriter.append("<div style='width:900px; margin:0 auto;'>");
			fileWriter.append("<h1 style='text-align: center;'>Text Message recovery by CellKeeper</h1>");
			fileWriter.append("<div style='text-align: center; font-size: 16px;'><a href='http://www.cellkeeper.example/iphone' target='_blank'>www.cellkeeper.example/iphone</a></div>");

			int count = 0;
			
			// When the message database is absent, the file keeps only the header written above.
			File database = new File(backupDir + BackupManager.resolvePath("3d0d7e5fb2ce288813306e4d4636395e047a3d28"));
			if (database.exists()) {
				connection = openDatabase(backupDir + BackupManager.resolvePath("3d0d7e5fb2ce288813306e4d4636395e047a3d28"));
				
				if (connection != null) {
					statement = connection.createStatement();
					Statement groupStatement = connection.createStatement();
					
					if (BackupManager.iosSixOrLater) {
						// One row per handle that has messages, newest first; phoneAddress becomes
						// 'mpd-na' when uncanonicalized_id is null, which finds no name, so the
						// handle id is shown instead.
						resultSet = statement.executeQuery("SELECT DISTINCT hand.id AS Address, "
								+ "(CASE WHEN hand.uncanonicalized_id IS NULL THEN 'mpd-na' ELSE hand.uncanonicalized_id END) AS phoneAddress "
								+ "FROM handle hand INNER JOIN  message m ON hand.ROWID = m.handle_id "
								+ "WHERE m.ROWID >0 ORDER BY m.date DESC");

						while (resultSet.next()) {
							// With firstOnly the loop stops after the first conversation.
							if(firstOnly && count > 0)
								break;

							int msgCount = 0;

							fileWriter.append("<div class='message-address'>Text Message communication with ");

							Object contactName = contactNames.get(resultSet.getString("phoneAddress"));
							fileWriter.append((contactName == null) ? resultSet.getString("Address") : contactName + "");

							fileWriter.append("</div>");

							count++;

							// Prepared once per conversation and bound to that handle id, listing
							// its messages oldest first.
							PreparedStatement messageStmt = connection.prepareStatement("SELECT DISTINCT m.ROWID AS RowId, "
									+ "CASE WHEN hand.id IS NULL THEN '' ELSE hand.id END AS Address, "
									+ "m.date AS MsgDate, m.text AS Msg, m.is_from_me AS MFlag "
									+ "FROM message m LEFT OUTER JOIN handle hand "
									+ "ON hand.ROWID = m.handle_id "
									+ "WHERE m.ROWID >0 AND hand.id = ? "
									+ "ORDER BY MsgDate ASC");
							messageStmt.setString(1, resultSet.getString("Address"));
							ResultSet subRs = messageStmt.executeQuery();

							while(subRs.next()) {
								// With firstOnly only the first message is written; continue still
								// reads the remaining rows.
								if(firstOnly && msgCount > 0)
									continue;

								msgCount++;

								// is_from_me 1 is written as outgoing, with the date before the
								// text; 0 as incoming, with the text before the date; any other
								// value writes nothing.
								if (subRs.getString("MFlag").equalsIgnoreCase("1")) {
									fileWriter.append("<div class='outgoing-date'>");
									// MsgDate is read as whole seconds, shifted and scaled to
									// milliseconds: 100 becomes (100 + 978307200) * 1000 =
									// 978307300000. A value that is not a plain integer makes
									// parseLong throw, which ends the whole export in the catch.
									fileWriter.append(dateFormat.format(new Date((Long.parseLong(subRs.getString("MsgDate")) + 978307200) * 1000)));
									fileWriter.append("</div>");

									fileWriter.append("<div class='outgoing'>");
									// Only < and > are escaped; a null text gives an empty bubble.
									fileWriter.append((subRs.getString("Msg") == null) ? "" : subRs.getString("Msg").replace("<", "&lt;").replace(">", "&gt;"));
									fileWriter.append("</div>");
									fileWriter.append("<div style='clear: both; padding:10px;'></div>");
								} else if (subRs.getString("MFlag").equalsIgnoreCase("0")) {					
									fileWriter.append("<div class='incoming'>");
									fileWriter.append((subRs.getString("Msg") == null) ? "" : subRs.getString("Msg").replace("<", "&lt;").replace(">", "&gt;"));
									fileWriter.append("</div>");

									fileWriter.append("<div class='incoming-date'>");
									fileWriter.append(dateFormat.format(new Date((Long.parseLong(subRs.getString("MsgDate")) + 978307200) * 1000)));
									fileWriter.append("</div>");

									fileWriter.append("<div style='clear: both; padding:10px;'></div>");
								}
							}
						}

					} else {
						// Older layout: one row per group and member address, newest first; the
						// group id is placed into the per-group query below.
						resultSet = statement.executeQuery("SELECT DISTINCT m.group_id group_id, gm.address AS phoneAddress "
								+ "FROM message m, group_member gm WHERE m.ROWID >0 AND m.address IS NOT NULL AND gm.group_id = m.group_id "
								+ "ORDER BY date DESC");

						while (resultSet.next()) {
							// Here firstOnly uses continue, so all groups are read but only the
							// first is written.
							if(firstOnly && count > 0)
								continue;

							int msgCount = 0;

							fileWriter.append("<div class='message-address'>Text Message communication with ");

							Object contactName = contactNames.get(resultSet.getString("phoneAddress"));
							fileWriter.append((contactName == null) ? resultSet.getString("phoneAddress") : contactName + "");

							fileWriter.append("</div>");

							count++;

							// groupStatement is reused, so each executeQuery closes the result set
							// of the previous group, as JDBC does for a re-executed statement.
							ResultSet subRs = groupStatement.executeQuery("SELECT DISTINCT m.ROWID AS RowId, m.address AS Address, m.date AS MsgDate, "
									+ "m.text AS Msg, m.flags AS MFlag, gm.address AS phno FROM message m, group_member gm "
									+ "WHERE m.ROWID >0 AND m.address IS NOT NULL AND gm.group_id = m.group_id AND m.group_id = "+resultSet.getString("group_id")+" "
									+ "ORDER BY date ASC");

							while(subRs.next()) {
								if(firstOnly && msgCount > 0)
									continue;

								msgCount++;

								// Flags 3 are outgoing and 2 incoming; any other flag writes
								// nothing. These dates are used as seconds since 1970, so only the
								// * 1000 applies.
								if (subRs.getString("MFlag").equalsIgnoreCase("3")) {
									fileWriter.append("<div class='outgoing-date'>");
									fileWriter.append(dateFormat.format(new Date((Long.parseLong(subRs.getString("MsgDate")) * 1000))));
									fileWriter.append("</div>");

									fileWriter.append("<div class='outgoing'>");
									fileWriter.append((subRs.getString("Msg") == null) ? "" : subRs.getString("Msg").replace("<", "&lt;").replace(">", "&gt;"));
									fileWriter.append("</div>");
									fileWriter.append("<div style='clear: both; padding:10px;'></div>");
								} else if (subRs.getString("MFlag").equalsIgnoreCase("2")) {					
									fileWriter.append("<div class='incoming'>");
									fileWriter.append((subRs.getString("Msg") == null) ? "" : subRs.getString("Msg").replace("<", "&lt;").replace(">", "&gt;"));
									fileWriter.append("</div>");

									fileWriter.append("<div class='incoming-date'>");
									fileWriter.append(dateFormat.format(new Date((Long.parseLong(subRs.getString("MsgDate")) * 1000))));
									fileWriter.append("</div>");

									fileWriter.append("<div style='clear: both; padding:10px;'></div>");
								}
							}
						}
					}

					// The closing tags are written only when the message database was opened.
					fileWriter.append("</div></div></body></html>");

					fileWriter.flush();
					fileWriter.close();
				}
			}
		} catch(Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover text-message information.");
		} finally {
			// Also closed when the message database is missing or a query throws.
			try {
				if (fileWriter != null)
					fileWriter.close();
			} catch (Exception e) { }
		}
	}//recoverTextMessages

	/**
	 * Writes textmessages-backup.txt: a header line, then for each message a numbered separator
	 * and the address, date, text and direction in database order. The SQL turns the direction
	 * into Outgoing, Incoming or '-' for any other flag.
	 */
	private void recoverSmsBackup(String backupDir) {
		try {
			int count = 0;
			File database = new File(backupDir + BackupManager.resolvePath("3d0d7e5fb2ce288813306e4d4636395e047a3d28"));
			
			if (database.exists()) {
				connection = openDatabase(backupDir + BackupManager.resolvePath("3d0d7e5fb2ce288813306e4d4636395e047a3d28"));
				
				if (connection != null) {
					statement = connection.createStatement();

					// The iOS 6 flag picks both the query and the date conversion below, so the
					// two must change together.
					if (BackupManager.iosSixOrLater) {
						resultSet = statement.executeQuery("SELECT DISTINCT m.ROWID AS RowId, "
								+ "CASE WHEN hand.id IS NULL THEN '' ELSE hand.id END AS Address, "
								+ "m.date AS MsgDate, m.text AS Msg, (CASE m.is_from_me WHEN 1 THEN 'Outgoing' "
								+ "WHEN 0 THEN 'Incoming' ELSE '-' END) AS MFlag FROM message m "
								+ "LEFT OUTER JOIN handle hand ON hand.ROWID = m.handle_id WHERE m.ROWID >0");
					} else {
						resultSet = statement.executeQuery("SELECT DISTINCT m.ROWID AS RowId, m.address AS Address, "
								+ "m.date AS MsgDate, m.text AS Msg, (CASE m.flags WHEN 2 THEN 'Incoming' "
								+ "WHEN 3 THEN 'Outgoing' ELSE '-' END) AS MFlag FROM message m "
								+ "WHERE m.ROWID >0 AND m.address IS NOT NULL");
					}

					File folder = new File(outputDir + BackupManager.fileSeparator + "Text-Messages");
					if (!folder.exists())
						folder.mkdirs();

					FileWriter fileWriter = new FileWriter(outputDir + BackupManager.fileSeparator + "Text-Messages" + BackupManager.fileSeparator + "textmessages-backup.txt");
					int counter =0;
					
					fileWriter.append("From/To, Date, Message Data, Incoming/Outgoing");
					while (resultSet.next()) {
						// With firstOnly the loop stops after the first message.
						if(firstOnly && count > 0)
							break;

						// counter and count grow together; counter numbers the separators from 1.
						counter++;
						count++;
						fileWriter.append(BackupManager.lineSeparator + "--------- SMS "+counter+" ---------" + BackupManager.lineSeparator);				
						fileWriter.append(resultSet.getString("Address"));
						fileWriter.append(",");

						if (BackupManager.iosSixOrLater) {
							// The same conversion as the HTML export: seconds shifted by
							// 978307200, then times 1000; older rows are plain seconds.
							fileWriter.append(dateFormat.format(new Date((Long.parseLong(resultSet.getString("MsgDate")) + 978307200) * 1000)));
						} else {
							fileWriter.append(dateFormat.format(new Date((Long.parseLong(resultSet.getString("MsgDate")) * 1000))));
						}

						fileWriter.append(",");
						// A null text is appended as the four characters null, since Writer.append
						// treats null that way.
						fileWriter.append(resultSet.getString("Msg"));
						fileWriter.append(",");
						fileWriter.append(resultSet.getString("MFlag"));
						fileWriter.append(BackupManager.lineSeparator);
					}

					fileWriter.flush();
					fileWriter.close();
				} else {
					ErrorLog.log("Database corrupted or encrypted. Could not recover text-message information.");
				}
			} else {
				ErrorLog.log("Database corrupted. Could not locate text-messages.");
			}
		} catch (Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover text-message information.");
		}
	}

	/**
	 * Exports call history to CallHistory.csv and CallHistory.html, newest call first, choosing
	 * among three database layouts by the iOS version flags.
	 */
	private void recoverCallHistory(String backupDir) {
		try {
			int count = 0;

			File database;

			// The iOS 10 flag picks which backup file key is resolved; the same choice is made
			// again when opening it.
			if (BackupManager.iosTenOrLater)
				database = new File(backupDir + BackupManager.resolvePath("5a4935c78a5255723f707230a451d79c540d2741"));
			else
				database = new File(backupDir + BackupManager.resolvePath("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca"));

			if (database.exists()) {
				if (BackupManager.iosTenOrLater)
					connection = openDatabase(backupDir + BackupManager.resolvePath("5a4935c78a5255723f707230a451d79c540d2741"));
				else
					connection = openDatabase(backupDir + BackupManager.resolvePath("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca"));

				if (connection != null) {
					File folder = new File(outputDir + BackupManager.fileSeparator + "Call-History");
					if (!folder.exists())
						folder.mkdirs();

					statement = connection.createStatement();

					// Each layout maps its own direction codes: ZORIGINATED 0 and 1 from iOS 10,
					// flags 0 and 1 from iOS 7, flags 4 and 5 before that; any other code becomes
					// '-'.
					if(BackupManager.iosTenOrLater)
						resultSet = statement.executeQuery("SELECT m.ZADDRESS AS Address, m.ZDATE as CallDate, "
								+ "(CASE m.ZORIGINATED WHEN 0 THEN 'Incoming' WHEN 1 THEN 'Outgoing' ELSE '-' END) AS MFlag, "
								+ "m.ZDURATION AS Duration from ZCALLRECORD m ORDER BY m.ZDATE DESC");
					else if (BackupManager.iosSevenOrLater)
						resultSet = statement.executeQuery("SELECT m.address AS Address, m.date as CallDate, "
								+ "(CASE m.flags WHEN 0 THEN 'Incoming' WHEN 1 THEN 'Outgoing' ELSE '-' END) AS MFlag, "
								+ "m.duration AS Duration from call m ORDER BY m.date DESC");
					else
						resultSet = statement.executeQuery("SELECT m.address AS Address, m.date as CallDate, "
								+ "(CASE m.flags WHEN 4 THEN 'Incoming' WHEN 5 THEN 'Outgoing' ELSE '-' END) AS MFlag, "
								+ "m.duration AS Duration from call m ORDER BY m.date DESC");

					//Create comma separated values file
					FileWriter fileWriter = new FileWriter(outputDir + BackupManager.fileSeparator + "Call-History" + BackupManager.fileSeparator + "CallHistory.csv");
					
					//Create html file
					FileWriter htmlWriter = new FileWriter(outputDir + BackupManager.fileSeparator + "Call-History" + BackupManager.fileSeparator + "CallHistory.html");
					
					htmlWriter.append("<html><head><title>Call History recovery by CellKeeper</title>");
					htmlWriter.append("</head><body>");
					htmlWriter.append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
					htmlWriter.append("<div style='width:900px; margin:0 auto;'>");
					htmlWriter.append("<h1 style='text-align: center;'>Call History recovery by CellKeeper</h1>");
					htmlWriter.append("<div style='text-align: center; font-size: 16px;'><a href='http://www.cellkeeper.example/iphone' target='_blank'>www.cellkeeper.example/iphone</a></div>");
					htmlWriter.append("<div style='text-align: center; margin: 0 auto;'><table cellspacing='0px' cellpadding='10px' border='1' style='margin: 0 auto; margin-top: 50px;'><tr><td><b>Contact No.</b></td><td><b>Date</b></td><td><b>Incoming/Outgoing</b></td><td><b>Duration</b> (seconds)</td></tr>");

					fileWriter.append("Contact No.");
					fileWriter.append(","); 
					fileWriter.append("Date");
					fileWriter.append(","); 
					fileWriter.append("Incoming/Outgoing");
					fileWriter.append(",");
					fileWriter.append("Duration");
					fileWriter.append(BackupManager.lineSeparator);

					while (resultSet.next()) {
						// With firstOnly only the first call is written; continue still reads the
						// rest.
						if(firstOnly && count > 0)
							continue;

						count++;
						
						String address = resultSet.getString("Address");
						// The CallDate text goes through BackupManager.parseBackupDate, and its
						// result is used as milliseconds for Date.
						String callDate = dateFormat.format(new Date(BackupManager.parseBackupDate(resultSet.getString("CallDate"))));

						htmlWriter.append("<tr>");

						// The CSV always holds the raw address, while the HTML shows the
						// contactNames entry when the address matches a stored value exactly; a
						// number stored with different spacing finds no name.
						fileWriter.append(address);
						
						Object contactName = contactNames.get(address);
						
						if (contactName == null)
							htmlWriter.append("<td>").append(address).append("</td>");
						else
							htmlWriter.append("<td>").append(contactName+"").append("</td>");

						fileWriter.append(",");
						fileWriter.append(callDate);
						htmlWriter.append("<td>").append(callDate).append("</td>");
						fileWriter.append(",");
						fileWriter.append(resultSet.getString("MFlag"));
						htmlWriter.append("<td>").append(resultSet.getString("MFlag")).append("</td>");
						fileWriter.append(",");						
						fileWriter.append(resultSet.getString("Duration"));
						htmlWriter.append("<td>").append(resultSet.getString("Duration")).append("</td>");
						fileWriter.append(BackupManager.lineSeparator);
						
						htmlWriter.append("</tr>");
					}

					htmlWriter.append("</div></table></body></html>");

					fileWriter.flush();
					fileWriter.close();
					
					htmlWriter.flush();
					htmlWriter.close();
				} else {
					ErrorLog.log("Database corrupted or encrypted. Could not recover call history information.");
				}
			} else {
				ErrorLog.log("Database corrupted. Could not locate call history.");
			}
		} catch (Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover call history information.");
		}
	}

	/**
	 * Exports every CalendarItem row to Reminders.csv and Reminders.html. The SQL turns nulls into
	 * '', maps a null or empty completion date to Remaining and any other to Completed, and maps
	 * priority 1, 5 and 9 to High, Medium and Low, anything else to ''.
	 */
	private void recoverReminders(String backupDir) {
		try {
			int count = 0;
			File database = new File(backupDir + BackupManager.resolvePath("2041457d5fe04d39d0ab481178355df6781e6858"));

			if (database.exists()) {				
				connection = openDatabase(backupDir + BackupManager.resolvePath("2041457d5fe04d39d0ab481178355df6781e6858"));
				
				if (connection != null) {
					File folder = new File(outputDir + BackupManager.fileSeparator + "Reminders");
					if (!folder.exists())
						folder.mkdirs();

					statement = connection.createStatement();

					resultSet = statement.executeQuery("SELECT summary AS Title, "
							+ "(CASE WHEN description IS NULL THEN '' ELSE description END ) AS Description, "
							+ "(CASE WHEN completion_date IS NULL THEN 'Remaining' WHEN completion_date= '' THEN 'Remaining'  ELSE 'Completed' END) AS Status, "
							+ "(CASE WHEN start_date IS NULL THEN '' ELSE start_date END) AS StrtDate, "
							+ "(CASE WHEN priority = 1 THEN 'High' WHEN priority = 5 THEN 'Medium' WHEN priority = 9 THEN 'Low' ELSE '' END) AS Priority "
							+ "FROM CalendarItem");

					//Create comma separated values file
					FileWriter fileWriter = new FileWriter(outputDir + BackupManager.fileSeparator + "Reminders" + BackupManager.fileSeparator + "Reminders.csv");
					
					//Create html file
					FileWriter htmlWriter = new FileWriter(outputDir + BackupManager.fileSeparator + "Reminders" + BackupManager.fileSeparator + "Reminders.html");
					
					htmlWriter.append("<html><head><title>iPhone Reminders recovery by CellKeeper</title>");
					htmlWriter.append("</head><body>");
					htmlWriter.append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
					htmlWriter.append("<div style='width:900px; margin:0 auto;'>");
					htmlWriter.append("<h1 style='text-align: center;'>iPhone Reminders recovery by CellKeeper</h1>");
					htmlWriter.append("<div style='text-align: center; font-size: 16px;'><a href='http://www.cellkeeper.example/iphone' target='_blank'>www.cellkeeper.example/iphone</a></div>");
					htmlWriter.append("<div style='text-align: center; margin: 0 auto;'><table cellspacing='0px' cellpadding='10px' border='1' style='margin: 0 auto; margin-top: 50px;'><tr><td><b>Title</b></td><td><b>Description</b></td><td><b>Status</b></td><td><b>Start Date</b></td><td><b>Priority</b></td></tr>");

					fileWriter.append("Title"); 
					fileWriter.append(","); 
					fileWriter.append("Description"); 
					fileWriter.append(","); 
					fileWriter.append("Status");
					fileWriter.append(",");
					fileWriter.append("Start Date");
					fileWriter.append(","); 
					fileWriter.append("Priority");
					fileWriter.append(BackupManager.lineSeparator);

					while (resultSet.next()) {
						// With firstOnly only the first reminder is written; continue still reads
						// the rest.
						if(firstOnly && count > 0)
							continue;

						count++;

						htmlWriter.append("<tr>");
						
						fileWriter.append(resultSet.getString("Title"));
						fileWriter.append(",");
						htmlWriter.append("<td>").append(resultSet.getString("Title")).append("</td>");
						
						fileWriter.append(resultSet.getString("Description"));
						fileWriter.append(",");
						// An empty field becomes &nbsp; in the HTML so the table cell is not
						// empty; the CSV gets the plain value.
						htmlWriter.append("<td>").append((resultSet.getString("Description").equals("") || resultSet.getString("Description").length() == 0) ? "&nbsp;" : resultSet.getString("Description")).append("</td>");
						
						fileWriter.append(resultSet.getString("Status"));
						fileWriter.append(",");
						htmlWriter.append("<td>").append((resultSet.getString("Status").equals("") || resultSet.getString("Status").length() == 0) ? "&nbsp;" : resultSet.getString("Status")).append("</td>");
						
						// Only the first nine characters of the start date are kept, which drops
						// the fraction of a nine-digit value: 412345678.25 becomes 412345678, then
						// (412345678 + 978307200) * 1000 ms. A shorter value with a fraction, such
						// as 12.5, makes parseLong throw and ends the export in the catch.
						String startDate = (resultSet.getString("StrtDate").length() > 9) ? resultSet.getString("StrtDate").substring(0, 9) : resultSet.getString("StrtDate");
						// The CSV gets an empty field when there is no start date.
						fileWriter.append((startDate.length() != 0 && startDate != "" && startDate != null) ? dateFormat.format(new Date((Long.parseLong(startDate) + 978307200) * 1000)) : "");
						fileWriter.append(","); 
						htmlWriter.append("<td>").append((startDate.length() != 0 && startDate != null) ? dateFormat.format(new Date((Long.parseLong(startDate) + 978307200) * 1000)) : "&nbsp;").append("</td>");
						
						fileWriter.append(resultSet.getString("Priority"));
						fileWriter.append(BackupManager.lineSeparator);
						htmlWriter.append("<td>").append((resultSet.getString("Priority").equals("") || resultSet.getString("Priority").length() == 0) ? "&nbsp;" : resultSet.getString("Priority")).append("</td>");
						
						htmlWriter.append("</tr>");
					}

					htmlWriter.append("</div></table></body></html>");
					
					fileWriter.flush();
					fileWriter.close();
					
					htmlWriter.flush();
					htmlWriter.close();
				} else {
					ErrorLog.log("Database corrupted or encrypted. Could not recover reminders information.");
				}
			} else {
				ErrorLog.log("Database corrupted. Could not locate reminders.");
			}
		} catch (Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover reminders information.");
		}
	}

	/**
	 * Copies each recording listed in ZRECORDING into Voice-Memos, finding each file in the backup
	 * by the SHA-1 of its domain path and renaming it from fixed positions in its stored file
	 * name.
	 */
	private void recoverVoiceMemos(String backupDir) {
		try {
			int count = 0;
			File database = new File(backupDir + BackupManager.resolvePath("303e04f2a5b473c5ca2127d65365db4c3e055c05"));
			if (database.exists()) {
				connection = openDatabase(backupDir + BackupManager.resolvePath("303e04f2a5b473c5ca2127d65365db4c3e055c05"));
				if (connection != null) {
					statement = connection.createStatement();
					
					resultSet = statement.executeQuery("SELECT DISTINCT ZPATH FROM ZRECORDING");

					File folder = new File(outputDir + BackupManager.fileSeparator + "Voice-Memos");
					if (!folder.exists())
						folder.mkdirs();

					while (resultSet.next()) {
						if(firstOnly && count > 0)
							continue;

						count++;

						String zpath = resultSet.getString("ZPATH");
						// Builds the backup key by replacing the /var/mobile/Media prefix with the
						// domain: /var/mobile/Media/Recordings/a.m4a becomes
						// MediaDomain-Media/Recordings/a.m4a.
						String backupPath = "MediaDomain-Media" + zpath.replace("/var/mobile/Media", "");
						// Drops the first 29 characters of the stored path and reads fixed
						// positions from the rest, so abcdefgh_ijklmn.m4a becomes
						// ef-gh-abcd-ij-kl-mn.m4r. A shorter name throws outside the inner try, so
						// the outer catch clears succeeded and ends the loop.
						String modifiedFileName = zpath.substring(29);
						String renamedFileName = modifiedFileName.substring(4, 6) + "-" + modifiedFileName.substring(6, 8) + "-" + modifiedFileName.substring(0, 4) + "-" + modifiedFileName.substring(9, 11) + "-" + modifiedFileName.substring(11, 13) + "-" + modifiedFileName.substring(13, 15) + ".m4r";

						// getBytes uses the platform default charset for the key bytes.
						byte[] content = backupPath.getBytes();

						MessageDigest md;

						try {
							md = MessageDigest.getInstance("SHA-1");
							byte[] sha1hash = md.digest(content);

							// toHex gives the 40-character lowercase hex name that resolvePath
							// maps into the backup folder.
							String name = toHex(sha1hash);
							sourceFile = new File(this.backupDir + BackupManager.resolvePath(name));
							destFile = new File(outputDir + BackupManager.fileSeparator + "Voice-Memos" + BackupManager.fileSeparator + renamedFileName);
							// Keeps the source modification date; a failed copy of one memo is
							// ignored and the loop goes on.
							FileUtils.copyFile(sourceFile, destFile, true);
						} catch (Exception e) {

						}
					}
				} else {
					// Unlike the other steps, an unopened database here also clears succeeded.
					succeeded = false;
					ErrorLog.log("Database corrupted or encrypted. Could not recover voice memo information.");
				}
			} else {
				ErrorLog.log("Database corrupted. Could not locate voice memos.");
			}
		} catch (Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover voice memo information.");
		}
	}

	/**
	 * Copies still images into Pictures. The media database is used when its file exists,
	 * otherwise the camera-roll database, and mediaDomain is set to match so copyMediaFile hashes
	 * the right key.
	 */
	private void recoverPhotos(String backupDir) {
		try {
			int count  = 0;
			
			// This path is joined with a literal '/' and no resolvePath, unlike the camera-roll
			// database below.
			File mediaDatabase = new File(backupDir + "/bedec6d42efe57123676bfa31e98ab68b713195f");
			File photosDatabase = new File(backupDir + BackupManager.resolvePath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25"));
			
			if (mediaDatabase.exists()) {
				mediaDbFound =  true;
				cameraRoll = false;
				mediaDomain = "MediaDomain-Media";
			} else if (photosDatabase.exists()) {
				mediaDbFound =  false;
				cameraRoll = true;
				mediaDomain = "CameraRollDomain-Media";
			} 

			if (mediaDbFound) {
				connection = openDatabase(backupDir + "/bedec6d42efe57123676bfa31e98ab68b713195f");
				
				if (connection != null) {
					statement = connection.createStatement();
					// Photo rows with zero duration are taken as stills; recoverVideos takes those
					// above zero.
					resultSet = statement.executeQuery("SELECT DISTINCT primaryKey, directory, filename from Photo where duration = 0");
					
					while(resultSet.next()) {
						// With firstOnly only the first image is copied; continue still reads the
						// rest.
						if(firstOnly && count > 0)
							continue;

						count++;
						copyMediaFile(resultSet.getString("directory"), resultSet.getString("filename"), true);
					}
				}
			} else if (cameraRoll) {
				connection = openDatabase(backupDir + BackupManager.resolvePath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25"));
				
				if (connection != null) {
					statement = connection.createStatement();
					// Rows with non-zero width and sort token that are not QuickTime movies are
					// taken as images; recoverVideos uses the opposite type test.
					resultSet = statement.executeQuery("SELECT DISTINCT Z_PK, ZDIRECTORY, ZFILENAME FROM ZGENERICASSET "
							+ "WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER != 'com.apple.quicktime-movie'");
					
					while(resultSet.next()) {
						if(firstOnly && count > 0)
							continue;

						count++;
						copyMediaFile(resultSet.getString("ZDIRECTORY"), resultSet.getString("ZFILENAME"), true);
					}
				} else {
					ErrorLog.log("Database corrupted or encrypted. Could not recover photos information.");
				}
			} else {
				ErrorLog.log("Database corrupted. Could not locate photos.");
			}
		} catch(Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover photos information.");
		}
	}

	/**
	 * Copies videos into Videos with the same database choice as recoverPhotos: Photo rows with a
	 * positive duration, or camera-roll rows of the QuickTime movie type.
	 */
	private void recoverVideos(String backupDir) {
		try {
			int count  = 0;
			File mediaDatabase = new File(backupDir + "/bedec6d42efe57123676bfa31e98ab68b713195f");
			File photosDatabase = new File(backupDir +  BackupManager.resolvePath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25"));
			
			if (mediaDatabase.exists()) {
				mediaDbFound =  true;
				cameraRoll = false;
				mediaDomain = "MediaDomain-Media";
			} else if (photosDatabase.exists()) {
				mediaDbFound =  false;
				cameraRoll = true;
				mediaDomain = "CameraRollDomain-Media";
			} 

			if (mediaDbFound) {
				connection = openDatabase(backupDir + "/bedec6d42efe57123676bfa31e98ab68b713195f");
				
				if (connection != null) {
					statement = connection.createStatement();
					resultSet = statement.executeQuery("SELECT DISTINCT primaryKey, directory, filename from Photo where duration > 0");
					
					while(resultSet.next()) {
						if(firstOnly && count > 0)
							continue;

						count++;
						copyMediaFile(resultSet.getString("directory"), resultSet.getString("filename"), false);
					}
				}
			} else if (cameraRoll) {
				connection = openDatabase(backupDir + BackupManager.resolvePath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25"));
				
				if (connection != null) {
					statement = connection.createStatement();
					resultSet = statement.executeQuery("SELECT DISTINCT Z_PK, ZDIRECTORY, ZFILENAME FROM ZGENERICASSET "
							+ "WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER = 'com.apple.quicktime-movie'");
					
					while(resultSet.next()) {
						if(firstOnly && count > 0)
							continue;

						count++;
						copyMediaFile(resultSet.getString("ZDIRECTORY"), resultSet.getString("ZFILENAME"), false);
					}
				} else {
					ErrorLog.log("Database corrupted or encrypted. Could not recover videos information.");
				}
			} else {
				ErrorLog.log("Database corrupted. Could not locate videos.");
			}
		} catch(Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover videos information.");
		}
	}

	/**
	 * Writes one vCard 3.0 file per ABPerson row under Contacts/vCards, sorted by first then last
	 * name, with phone and email lines from that person's ABMultiValue rows.
	 */
	private void recoverContacts(String backupDir) {
		try {
			int count = 0;
			File database = new File(backupDir + BackupManager.resolvePath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"));
			
			if (database.exists()) {
				connection = openDatabase(backupDir + BackupManager.resolvePath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"));
				
				if (connection != null) {
					statement = connection.createStatement();
					// A first name of length below one becomes Unknown, a null one becomes '', and
					// commas in either name become ':'.
					resultSet = statement.executeQuery("SELECT ROWID, IFNULL((CASE WHEN LENGTH(First)<1 THEN 'Unknown' "
							+ "ELSE Replace(First, ',', ':') END), '') AS fName, IFNULL(Replace(Last, ',', ':'), '') AS lName, "
							+ "(CASE WHEN Organization IS NULL THEN '' ELSE Organization END) AS Org, "
							+ "(CASE WHEN Department IS NULL THEN '' ELSE Department END) AS Dept, "
							+ "(CASE WHEN JobTitle IS NULL THEN '' ELSE JobTitle END) As Title FROM ABPerson ORDER BY fName, lName");

					File folder = new File(outputDir + "/Contacts/vCards");

					if (!folder.exists())
						folder.mkdirs();

					//generate a separate vcard file for each contact
					while (resultSet.next()) {
						if(firstOnly && count > 0)
							continue;

						count++;
						// Both names pass through sanitizeFileName, so first name Ann with last
						// name O'Neil gives Ann O-Neil.vcf.
						String fileString = outputDir + BackupManager.fileSeparator + "Contacts" + BackupManager.fileSeparator + "vCards" + BackupManager.fileSeparator
								+ sanitizeFileName(resultSet.getString("fName")) + " " + sanitizeFileName(resultSet.getString("lName")) + ".vcf";

						// When both names are empty, the part before the extension ends in the
						// folder separator backslash, and the file is named Unknown.vcf instead.
						if(fileString.split(".vcf")[0].trim().endsWith("\\")) {
							fileString = fileString.split(".vcf")[0].trim() + "Unknown.vcf";
						}

						contactFile = new File(fileString);

						// An existing file is not overwritten; uniqueFileName adds a number, so
						// two people named Ann Lee give Ann Lee.vcf and Ann Lee-1.vcf.
						if(contactFile.exists()) {
							fileString = uniqueFileName(fileString);
						}

						FileWriter vcardWriter = new FileWriter(fileString);
						vcardWriter.write("BEGIN:VCARD" + BackupManager.lineSeparator);
						vcardWriter.write("VERSION:3.0" + BackupManager.lineSeparator);
						vcardWriter.write("N;CHARSET=UTF-8:" + resultSet.getString("lName") + ";" + resultSet.getString("fName") + BackupManager.lineSeparator);
						vcardWriter.write("FN;CHARSET=UTF-8:" + resultSet.getString("fName") + " " + resultSet.getString("lName") + BackupManager.lineSeparator);
						vcardWriter.write("ORG;CHARSET=utf-8;ENCODING=QUOTED-PRINTABLE:" + resultSet.getString("Org") + ";" + resultSet.getString("Dept") + BackupManager.lineSeparator);
						vcardWriter.write("TITLE;CHARSET=UTF-8:" + resultSet.getString("Title") + BackupManager.lineSeparator);
						Statement valueStatement = connection.createStatement();
						// Each listed property and label pair maps to a TEL or EMAIL prefix; any
						// other pair is 'N/A' and filtered out, so only those pairs reach the
						// card. The record id comes from this row's ROWID.
						ResultSet values = valueStatement.executeQuery(
								"SELECT DISTINCT UID, record_id, "
										+ "CASE WHEN property=3 AND label=1 THEN 'TEL;CHARSET=UTF-8;TYPE=CELL:'"
										+ "WHEN property=3 AND label=2 THEN 'TEL;CHARSET=UTF-8;TYPE=HOME:'"
										+ "WHEN property=3 AND label=3 THEN 'TEL;CHARSET=UTF-8;TYPE=IPHONE:'"
										+ "WHEN property=3 AND label=4 THEN 'TEL;CHARSET=UTF-8;TYPE=WORK:'"
										+ "WHEN property=3 AND label=5 THEN 'TEL;CHARSET=UTF-8;TYPE=MAIN:'"
										+ "WHEN property=3 AND label=6 THEN 'TEL;CHARSET=UTF-8;TYPE=HOMEFAX:'"
										+ "WHEN property=3 AND label=7 THEN 'TEL;CHARSET=UTF-8;TYPE=WORKFAX:'"
										+ "WHEN property=3 AND label=8 THEN 'TEL;CHARSET=UTF-8;TYPE=OTHERFAX:'"
										+ "WHEN property=3 AND label=9 THEN 'TEL;CHARSET=UTF-8;TYPE=PAGER:'"
										+ "WHEN property=3 AND label=10 THEN 'TEL;CHARSET=UTF-8;TYPE=OTHER:'"
										+ "WHEN property=4 AND label=2 THEN 'EMAIL;CHARSET=UTF-8;TYPE=HOME:'"
										+ "WHEN property=4 AND label=4 THEN 'EMAIL;CHARSET=UTF-8;TYPE=WORK:'"
										+ "WHEN property=4 AND label=10 THEN 'EMAIL;TYPE=INTERNET;TYPE=OTHER:'"
										+ "ELSE 'N/A'"
										+ "END AS Type,"
										+ "CASE WHEN value IS NULL THEN ''"
										+ "ELSE value "
										+ "END AS Value from ABMultiValue where Type != 'N/A' AND record_id=" + resultSet.getString("ROWID") + " ORDER BY UID");

						while (values.next()) {
							// Prefix and value together make one line, such as
							// TEL;CHARSET=UTF-8;TYPE=CELL: followed by the stored number.
							vcardWriter.write(values.getString("Type") + values.getString("Value") + BackupManager.lineSeparator);
						}
						// Closing the statement also closes its result set, so each contact's
						// query is released before the next.
						valueStatement.close();

						vcardWriter.write("END:VCARD" + BackupManager.lineSeparator);
						vcardWriter.flush();
						vcardWriter.close();
					}
				} else {
					ErrorLog.log("Database corrupted or encrypted. Could not recover contacts information.");
				}
			} else {
				ErrorLog.log("Database corrupted. Could not locate contacts.");
			}
		} catch (Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover contacts information.");
		}
	}//recoverContacts()

	/**
	 * Writes contacts-backup.csv with one line per person: first name, last name and all of that
	 * person's ABMultiValue values joined by ' | '.
	 */
	private void recoverContactsCsv(String backupDir) {
		try {
			int count = 0;
			File database = new File(backupDir + BackupManager.resolvePath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"));
			
			if (database.exists()) {
				connection = openDatabase(backupDir + BackupManager.resolvePath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"));
				
				if (connection != null) {
					statement = connection.createStatement();

					// The left join keeps people with no values, whose Contacts is null and
					// written as ''; commas in names and values become ':' so they add no columns,
					// turning Ann,Marie into Ann:Marie.
					resultSet = statement.executeQuery("SELECT ROWID, IFNULL((CASE WHEN LENGTH(First)<1 THEN 'Unknown' ELSE Replace(First, ',', ':') END), '') AS fName, "
							+ "IFNULL(Replace(Last, ',', ':'), '') AS lName, GROUP_CONCAT(Replace(ABMultiValue.value, ',',':'), ' | ') AS Contacts, "
							+ "record_id FROM ABPerson LEFT OUTER JOIN ABMultiValue ON ROWID=record_id GROUP BY ABPerson.ROWID ORDER BY fName, lName");

					File folder = new File(outputDir + BackupManager.fileSeparator + "Contacts");
					if (!folder.exists())
						folder.mkdirs();

					FileWriter csvFile = new FileWriter(outputDir + "/Contacts/contacts-backup.csv");

					csvFile.append("First Name");
					csvFile.append(",");
					csvFile.append("Last Name");
					csvFile.append(",");
					csvFile.append("Contact(s)");
					csvFile.append(BackupManager.lineSeparator);

					while (resultSet.next()) {
						// With firstOnly only the first person is written; continue still reads
						// the rest.
						if(firstOnly && count > 0)
							continue;
						
						count++;

						csvFile.append(resultSet.getString("fName"));
						csvFile.append(",");
						csvFile.append(resultSet.getString("lName"));
						csvFile.append(",");
						csvFile.append((resultSet.getString("Contacts") == null) ? "" : resultSet.getString("Contacts"));
						csvFile.append(BackupManager.lineSeparator);
					}

					csvFile.flush();
					csvFile.close();
				} else {
					ErrorLog.log("Database corrupted or encrypted. Could not recover contacts information.");
				}
			} else {
				ErrorLog.log("Database corrupted. Could not locate contacts.");
			}
		} catch (Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover contacts information.");
		}
	}//recoverContactsCsv()

	/**
	 * Writes every ZNOTEBODY content to notes-backup.html as stored and to notes-backup.txt as
	 * plain text, numbering the notes from 1 in both.
	 */
	private void recoverNotes(String backupDir) {
		try {
			int count = 0;
			File database = new File(backupDir + BackupManager.resolvePath("ca3bc056d4da0bbf88b5fb3be254f3b7147e639c"));

			if (database.exists()) {
				connection = openDatabase(backupDir + BackupManager.resolvePath("ca3bc056d4da0bbf88b5fb3be254f3b7147e639c"));
				if (connection != null) {

					statement = connection.createStatement();

					resultSet = statement.executeQuery("SELECT ZCONTENT FROM ZNOTEBODY");

					File folder = new File(outputDir + BackupManager.fileSeparator + "Notes");
					if (!folder.exists())
						folder.mkdirs();

					FileWriter nFileWriter = new FileWriter(outputDir + BackupManager.fileSeparator + "Notes" + BackupManager.fileSeparator + "notes-backup.txt");
					FileWriter hFileWriter = new FileWriter(outputDir + BackupManager.fileSeparator + "Notes" + BackupManager.fileSeparator + "notes-backup.html");					
					int counter = 0;

					hFileWriter.append("<html><head><title>iPhone Notes recovery by CellKeeper</title>");
					hFileWriter.append("</head><body>");
					hFileWriter.append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
					hFileWriter.append("<div style='width:900px; margin:0 auto;'>");
					hFileWriter.append("<h1 style='text-align: center;'>iPhone Notes recovery by CellKeeper</h1>");
					hFileWriter.append("<div style='text-align: center; font-size: 16px;'><a href='http://www.cellkeeper.example/iphone' target='_blank'>www.cellkeeper.example/iphone</a></div>");
					hFileWriter.append("<div style='text-align: center; margin: 0 auto;'><table cellspacing='0px' cellpadding='10px' border='1' style='margin: 0 auto; margin-top: 50px;'><tr><td><b>Serial No.</b></td><td><b>Note Content</b></td></tr>");

					while (resultSet.next()) {
						if(firstOnly && count > 0)
							continue;

						count++;
						++counter;

						String nData = resultSet.getString("ZCONTENT");

						// The note content goes into the cell unchanged, so its own markup is
						// rendered in the page.
						hFileWriter.append("<tr><td>").append(Integer.toString(counter)).append("</td><td>").append(nData).append("</td></tr>");

						// Turns the markup into text in order: <div>Milk</div><div>Eggs<br></div>
						// becomes Milk, a line break, Eggs and two line breaks once the remaining
						// tags are stripped by the non-greedy pattern.
						nData = nData.replace("</div>", BackupManager.lineSeparator);
						nData = nData.replace("&nbsp;", " ");
						nData = nData.replace("<br>", BackupManager.lineSeparator);
						nData = nData.replaceAll("\\<.*?\\>", "");

						nFileWriter.append("--------- Note " + counter + " ---------" + BackupManager.lineSeparator);
						nFileWriter.append(nData);
						nFileWriter.append(BackupManager.lineSeparator);
					}

					hFileWriter.append("</div></table></body></html>");

					nFileWriter.flush();
					nFileWriter.close();

					hFileWriter.flush();
					hFileWriter.close();
				} else {
					ErrorLog.log("Database corrupted or encrypted. Could not recover notes information.");
				}
			} else {
				ErrorLog.log("Database corrupted. Could not locate notes.");
			}
		} catch (Exception e) {
			succeeded = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover notes information.");
		}
	}
	
	/**
	 * Finds a media file in the backup by the SHA-1 of mediaDomain/filePath/fileName and copies it
	 * into Pictures or Videos under its bare file name:
	 * CameraRollDomain-Media/DCIM/100APPLE/IMG_0001.JPG is hashed to find the source and written
	 * as IMG_0001.JPG.
	 */
	private void copyMediaFile(String filePath, String fileName, boolean isPhoto) {
		String targetFile = mediaDomain + "/" + filePath + "/" + fileName;
		
		byte[] contents = targetFile.getBytes();
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("SHA-1");
			byte[] sha1hash = md.digest(contents);
			String name = toHex(sha1hash);
			mediaFile = new File(backupDir +  BackupManager.resolvePath(name));
			File outputFolder = new File(outputDir + BackupManager.fileSeparator + ((isPhoto) ? "Pictures" : "Videos"));
			File targetOutput = new File(outputFolder, fileName);
			// Skips any name whose canonical path falls outside the output folder, such as one
			// holding ../; the trailing separator keeps a sibling folder like Pictures2 from
			// passing the prefix test.
			if (!targetOutput.getCanonicalPath().startsWith(outputFolder.getCanonicalPath() + File.separator))
				return;
			outputFile = targetOutput;
			// Keeps the source modification date; any failure for this file is ignored and the
			// caller's loop goes on.
			FileUtils.copyFile(mediaFile, outputFile, true);
		} catch(Exception e) { }
	}
	
	/**
	 * Prints two lowercase hex digits per byte, with negative bytes shown unsigned: -1 gives ff
	 * and 10 gives 0a, so a 20-byte SHA-1 digest becomes 40 characters.
	 */
	private static String toHex(byte[] bytes) {
		Formatter formatter = new Formatter();
		for (byte b : bytes) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/**
	 * Closes the shared connection, loads the SQLite JDBC driver and opens the given file, storing
	 * the new connection in the field as well as returning it. On any failure it returns whatever
	 * the field holds at that point, possibly null.
	 */
	private Connection openDatabase(String fileName) {
		try {
			// The previous step's database is closed, with its statements and result sets.
			if (connection != null)
				connection.close();
			// Loading the class registers the driver with DriverManager before the jdbc:sqlite URL
			// is used.
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + fileName);
			return connection;
		} catch(Exception e) { 
			return connection;
		}
	}

	/**
	 * Keeps dots and characters allowed in Java identifiers, such as letters, digits, '_' and '$',
	 * and turns each other character into '-': O'Neil Jr. becomes O-Neil-Jr. An empty name stays
	 * empty.
	 */
	private static String sanitizeFileName(String fileName) {
		StringBuilder sb = new StringBuilder();

		for (char c : fileName.toCharArray()) {
			if (c == '.')
				sb.append(c);
			else if (Character.isJavaIdentifierPart(c)) {
				sb.append(c);
			} else {
				sb.append("-");
			}
		}

		return sb.toString();
	}

	/**
	 * Called only when the vCard path already exists, so count ends at 1 or more: with Ann Lee.vcf
	 * and Ann Lee-1.vcf taken it returns Ann Lee-2.vcf in the same folder.
	 */
	private static String uniqueFileName(String fileName) {
		boolean status = true;
		int count = 0;
		String rev;
		File file = new File(fileName);
		String dirName =  file.getParent();
		String finalFileName = file.getName();

		while(status) {
			if(file.exists()) {
				++count;
				// split takes a regular expression, and the part before the first match is the
				// base name that each numbered try is built from.
				rev = finalFileName.split(".vcf")[0].trim() + "-" + count;
				file = new File(dirName + BackupManager.fileSeparator + rev + ".vcf");
			} else {
				status = false;
			}
		}

		rev =  finalFileName.split(".vcf")[0].trim() + "-" + count;
		return dirName + BackupManager.fileSeparator + rev + ".vcf";
	}
}//RecoveryTask
