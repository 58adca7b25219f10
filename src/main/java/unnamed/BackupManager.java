/*
 * Builds a machine identifier for licensing and reads device backups from the MobileSync folder.
 * getSid hashes hardware identifiers: the drive serial plus the hardware id on Windows, and a
 * system id elsewhere. It caches the result in a sid file and returns it with an 11PWIN or 11POSX
 * suffix, and the isSidHash and isDriveSid methods recompute the same hash to check a stored
 * value. The backup methods list backup folders, read Info.plist and Manifest.plist, and fill
 * RecoveryWindow labels. showBackupDetails sets the iOS version flags that resolvePath and
 * parseBackupDate read, so it must run before them for the chosen backup.
 */
package unnamed;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;

public final class BackupManager {

	protected static String lineSeparator = System.getProperty("line.separator");
	protected static String fileSeparator = System.getProperty("file.separator");

	/**
	 * Relative to the working directory until initSidFilePath replaces it on non-Windows systems.
	 */
	private static String sidFilePath = "./sid.txt";

	/**
	 * Set by showBackupDetails from the selected backup's Product Version; iosTenOrLater changes
	 * how resolvePath and parseBackupDate read file entries.
	 */
	protected static boolean iosSixOrLater = false;
	protected static boolean iosSevenOrLater = false;
	protected static boolean iosTenOrLater = false;

	/**
	 * Holds the first line of the sid file, uppercased, stored by hasSavedSid when it has a valid
	 * suffix; readSavedSid checks it against the current machine.
	 */
	private static String cachedSid = "";

	private static String fallbackSeed = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjR";
	private static String userHome = System.getProperty("user.home");

	/**
	 * Call before getSid so the sid file is read and written under the user's Application Support
	 * folder rather than the working directory.
	 */
	protected static void initSidFilePath() {
		if (!isWindows()) {
			sidFilePath = userHome + "/Library/Application Support/ExampleVendor/ExampleApp/sid.txt";
		}
	}

	protected static String getSid() {

		// hasSavedSid must run first because it fills cachedSid, which readSavedSid then checks
		// against a freshly computed hash.
		boolean hasSavedSid = hasSavedSid();

		if (hasSavedSid) {
			String sid = readSavedSid();
			// A saved id is returned only when it still matches this machine; otherwise the id is
			// computed again and the file rewritten.
			if (sid.equalsIgnoreCase("false") == false && cachedSid.equalsIgnoreCase("") == false) {
				return sid;
			}
		}

		String computedSid;

		try {

			String rawSid;

			if (isWindows()) {
				rawSid = DriveSerialReader.getDriveSerial() + HardwareIdProvider.getHardwareId();
			} else {
				rawSid = SystemIdProvider.getSystemId();
			}

			String transformedSid = "";

			// interleave characters from the front with characters mirrored from the back
			int sidLen = rawSid.length();
			boolean first = true;
			// Even positions read from the front and odd ones from the mirror position sidLen -
			// ch, so "ABCD" becomes "ADCB" (indexes 0, 3, 2, 1).
			for (int ch = 0; ch < sidLen; ++ch) {
				if (first) {
					transformedSid += rawSid.charAt(ch);
					first = false;
				} else {
					transformedSid += rawSid.charAt(sidLen - ch);
					first = true;
				}
			}

			// Uses the same salted digest as hashSid, so a file written here passes
			// isSavedSidValid on the next run.
			computedSid = LicenseManager.interleavedDigest(transformedSid
					+ "LICENSE_SALT_PLACEHOLDER");

		} catch (Exception e) {
			Log.log(e.getMessage());

			// Any failure reading the hardware ids ends here, before the sid file is touched.
			return "Error identifying the computer";

		}

		try {

			File f = new File(sidFilePath);
			f.createNewFile();

			// Overwrites any earlier content so the file holds only the one id line that
			// hasSavedSid reads.
			FileWriter fw = new FileWriter(f, false);
			BufferedWriter bw = new BufferedWriter(fw);

			// The digest is cut to its first 20 characters, the platform suffix is added and
			// everything is uppercased; the same value is written and returned, so the file
			// matches what callers get.
			if (computedSid != null && computedSid.length() > 20) {
				if (isWindows()) {
					bw.write(computedSid.substring(0, 20).concat("11PWIN").toUpperCase());
					bw.close();
					return computedSid.substring(0, 20).concat("11PWIN").toUpperCase();
				} else {
					bw.write(computedSid.substring(0, 20).concat("11POSX").toUpperCase());
					bw.close();
					return computedSid.substring(0, 20).concat("11POSX").toUpperCase();
				}
			} else {
				if (isWindows()) {
					bw.write(computedSid.concat("11PWIN").toUpperCase());
					bw.close();
					return computedSid.concat("11PWIN").toUpperCase();
				} else {
					bw.write(computedSid.concat("11POSX").toUpperCase());
					bw.close();
					return computedSid.concat("11POSX").toUpperCase();
				}
			}

		} catch (Exception e) {

			try {
				Log.log(e.getMessage());
				// When the file cannot be written, the id is still returned but not saved; a
				// digest outside 11 to 23 characters falls back to the fixed seed with the
				// platform suffix.
				if (computedSid != null && computedSid.length() <= 23 && computedSid.length() > 10) {
					if (isWindows()) {
						return computedSid.substring(0, 20).concat("11PWIN").toUpperCase();
					} else {
						return computedSid.substring(0, 20).concat("11POSX").toUpperCase();
					}
				} else {
					if (isWindows()) {
						return fallbackSeed.concat("11PWIN").toUpperCase();
					} else {
						return fallbackSeed.concat("11POSX").toUpperCase();
					}
				}

			} catch (Exception se) {
				Log.log(se.getMessage());
				// Last resort, returned without any platform suffix.
				return fallbackSeed.toUpperCase();

			}

		}

	}

	/**
	 * Reads the sid file's first line. A line ending in either platform suffix is cached in
	 * cachedSid, while any other first line empties the file. Any I/O error gives false.
	 */
	private static boolean hasSavedSid() {

		boolean isValid = false;

		try {

			File f = new File(sidFilePath);

			if (f.exists()) {

				FileInputStream fis = new FileInputStream(f);
				DataInputStream in = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				int lineNo = 0;
				while ((strLine = br.readLine()) != null) {
					lineNo++;
					if (lineNo == 1) {
						if (strLine.toUpperCase().endsWith("11POSX") || strLine.toUpperCase().endsWith("11PWIN")) {
							cachedSid = strLine.toUpperCase();
							isValid = true;
						} else {
							// clear a sid file that does not hold a valid sid
							FileWriter fw1 = new FileWriter(f, false);
							BufferedWriter bw1 = new BufferedWriter(fw1);
							bw1.write("");
							bw1.close();
						}
					}
				}
				br.close();

			}

		} catch (Exception e) {
		}

		return isValid;

	}

	private static String readSavedSid() {

		// The text "false" tells getSid that there is no valid saved id.
		String sid = "false";
		boolean validSid = false;

		try {
			validSid = isSavedSidValid(cachedSid);
			if (validSid) {

				sid = cachedSid;

			}
		} catch (Exception e) {
		}

		return sid;

	}

	/**
	 * Recomputes hashSid from the current hardware ids and compares it, ignoring case, with the
	 * saved value; any exception counts as not valid.
	 */
	private static boolean isSavedSidValid(String sidHash) {

		boolean isValid = false;
		String currentSid = "";

		try {

			if (isWindows()) {
				currentSid = DriveSerialReader.getDriveSerial() + HardwareIdProvider.getHardwareId();
			} else {
				currentSid = SystemIdProvider.getSystemId();
			}

			// A current id equal to "false" is never matched.
			if (currentSid.equalsIgnoreCase("false") == false) {

				if (sidHash.equalsIgnoreCase(hashSid(currentSid))) {
					isValid = true;
				}

			}

		} catch (Exception e) {
		}

		return isValid;

	}

	/**
	 * Checks a stored value against the interleaved digest of hashSid's result for this machine;
	 * any exception yields false.
	 */
	protected static boolean isSidHashMatching(String sidHash) {

		try {

			String currentSid = "";

			if (isWindows()) {
				currentSid = DriveSerialReader.getDriveSerial() + HardwareIdProvider.getHardwareId();
			} else {
				currentSid = SystemIdProvider.getSystemId();
			}

			if (currentSid.equalsIgnoreCase("false") == false) {

				if (sidHash.equalsIgnoreCase(LicenseManager.interleavedDigest(hashSid(currentSid)))) {
					return true;
				}

			}

			return false;

		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Like isSidHashMatching, but the salt text is appended to hashSid's result before the outer
	 * digest, so a value made one way never matches the other.
	 */
	protected static boolean isSidHashMatchingSalted(String sidHash) {

		try {

			String currentSid = "";

			if (isWindows()) {
				currentSid = DriveSerialReader.getDriveSerial() + HardwareIdProvider.getHardwareId();
			} else {
				currentSid = SystemIdProvider.getSystemId();
			}

			if (currentSid.equalsIgnoreCase("false") == false) {

				if (sidHash.equalsIgnoreCase(LicenseManager.interleavedDigest(hashSid(currentSid)
						+ "LICENSE_SALT_PLACEHOLDER"))) {
					return true;
				}

			}

			return false;

		} catch (Exception e) {

			return false;

		}

	}

	/**
	 * Builds the expected value from the caller's digest and this machine's hashed id through
	 * computeDriveSidHash, then compares its interleaved digest with sidHash.
	 */
	protected static boolean isDriveSidMatching(String sidHash, String digest) {

		String computedSidHash = "";

		try {

			String currentSid = "";

			if (isWindows()) {
				currentSid = DriveSerialReader.getDriveSerial() + HardwareIdProvider.getHardwareId();
			} else {
				currentSid = SystemIdProvider.getSystemId();
			}

			if (currentSid.equalsIgnoreCase("false") == false) {

				computedSidHash = computeDriveSidHash(digest, currentSid);
				if (sidHash.equalsIgnoreCase(LicenseManager.interleavedDigest(computedSidHash))) {
					return true;
				}

			}

			return false;

		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Salts the digest and the hashed id together, hashes that text with both SHA-1 and MD5, and
	 * merges the two hex strings.
	 */
	private static String computeDriveSidHash(String digest, String currentSid) {

		String tmpsid = "";
		String tmpsid2 = "";
		boolean first = true;

		String salted = digest + "LICENSE_SALT_PLACEHOLDER" + hashSid(currentSid);
		tmpsid = LicenseManager.sha1Hex(salted);
		tmpsid2 = LicenseManager.md5Hex(salted);

		// alternate characters of both hashes
		String merged = "";
		first = true;
		// Runs 31 times: merged position i takes the character at index i from the SHA-1 hex when
		// i is even, and from the MD5 hex when i is odd.
		for (int ch = 1; ch < 32; ++ch) {
			if (first) {
				merged += tmpsid.charAt(ch - 1);
				first = false;
			} else {
				merged += tmpsid2.charAt(ch - 1);
				first = true;
			}
		}

		merged = merged.toUpperCase();
		// 31 bytes encode to 44 Base64 characters: 11 groups of 3 bytes, with the last group
		// padded.
		byte[] bytes = Base64.encodeBase64(merged.getBytes());
		String encoded = new String(bytes);

		return encoded;

	}

	/**
	 * Produces the same form as getSid (a 20-character digest plus a suffix) for any raw id
	 * without touching the sid file; isSavedSidValid compares the file against this value.
	 */
	private static String hashSid(String sid) {

		// Kept only if the digest call below throws; its 44 characters exceed 23, so that path
		// returns the fallback seed with a suffix.
		String computedHash = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjRiZDMzYmQ4Mg==";

		try {

			String sid1 = sid.toString();

			String transformed = "";

			// interleave characters from the front with characters mirrored from the back
			int sidLen = sid1.length();
			boolean first = true;
			for (int c = 0; c < sidLen; ++c) {
				if (first) {
					transformed += sid1.charAt(c);
					first = false;
				} else {
					transformed += sid1.charAt(sidLen - c);
					first = true;
				}
			}

			computedHash = LicenseManager.interleavedDigest(transformed
					+ "LICENSE_SALT_PLACEHOLDER");

		} catch (Exception e) {

			try {

				Log.log(e.getMessage());
				if (computedHash.length() <= 23 && computedHash.length() > 10) {
					if (isWindows()) {
						return computedHash.substring(0, 20).concat("11PWIN").toUpperCase();
					} else {
						return computedHash.substring(0, 20).concat("11POSX").toUpperCase();
					}
				} else {
					if (isWindows()) {
						return fallbackSeed.concat("11PWIN").toUpperCase();
					} else {
						return fallbackSeed.concat("11POSX").toUpperCase();
					}
				}

			} catch (Exception se) {
				Log.log(se.getMessage());
				return fallbackSeed.toUpperCase();
			}

		}

		// Digests longer than 20 characters are cut to 20 before the suffix is added, matching
		// what getSid writes.
		if (computedHash != null && computedHash.length() > 20) {
			if (isWindows()) {
				return computedHash.substring(0, 20).concat("11PWIN").toUpperCase();
			} else {
				return computedHash.substring(0, 20).concat("11POSX").toUpperCase();
			}
		} else {
			if (isWindows()) {
				return computedHash.concat("11PWIN").toUpperCase();
			} else {
				return computedHash.concat("11POSX").toUpperCase();
			}
		}

	}

	/**
	 * Returns the names, not the paths, of the subfolders in the MobileSync backup folder; a
	 * missing or unreadable folder gives an empty array.
	 */
	protected static String[] listBackupFolders() {

		ArrayList<String> backupFolders = new ArrayList<String>();

		String userHome = System.getProperty("user.home");
		String backupRootDir = "";

		if (isWindows()) {

			String appdata = System.getenv("APPDATA");
			// An APPDATA path containing "Data" is used as the Windows base. Otherwise the folder
			// is built from user.home, using the older Application Data layout on XP.
			if (appdata != null && appdata.contains("Data")) {

				backupRootDir = appdata + "\\Apple Computer\\MobileSync\\Backup\\";

			} else {

				if (isWindowsXp()) {
					backupRootDir = userHome + "\\Application Data\\Apple Computer\\MobileSync\\Backup\\";
				} else {
					backupRootDir = userHome + "\\AppData\\Roaming\\Apple Computer\\MobileSync\\Backup\\";
				}

			}

		} else {

			backupRootDir = userHome + "/Library/Application Support/MobileSync/Backup/";

		}

		File rootDir = new File(backupRootDir);

		if (rootDir.exists() || rootDir.isDirectory()) {
			File[] backups = rootDir.listFiles();

			if (backups != null) {
				if (backups.length > 0) {
					for (int c = 0; c < backups.length; c++) {
						File currentBackup = new File(backupRootDir + backups[c].getName());
						// Only directories count; plain files in the backup folder are skipped.
						if (currentBackup.exists() && currentBackup.isDirectory()) {
							backupFolders.add(backups[c].getName());
						}
					}
				}
			}

		}

		return backupFolders.toArray(new String[backupFolders.size()]);

	}

	/**
	 * Runs a case-insensitive substring test on os.name.
	 */
	protected static boolean isWindows() {
		if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0)
			return true;
		else
			return false;
	}

	private static boolean isWindowsXp() {
		if (System.getProperty("os.name").toLowerCase().endsWith("xp"))
			return true;
		else
			return false;
	}

	/**
	 * Gives the same folder layout as listBackupFolders but is built from user.home alone, without
	 * the APPDATA check.
	 */
	protected static String getBackupRootDir() {

		String userHome = System.getProperty("user.home");
		String backupRootDir = "";

		if (isWindows()) {

			if (isWindowsXp()) {
				backupRootDir = userHome + "\\Application Data\\Apple Computer\\MobileSync\\Backup\\";
			} else {
				backupRootDir = userHome + "\\AppData\\Roaming\\Apple Computer\\MobileSync\\Backup\\";
			}

		} else {

			backupRootDir = userHome + "/Library/Application Support/MobileSync/Backup/";

		}

		return backupRootDir;

	}

	/**
	 * Returns "Device Name (date)" for a folder under the backup root. Returns the text "false"
	 * when Info.plist or Manifest.plist is missing or Info.plist cannot be parsed.
	 */
	protected static String getBackupSummary(String backupDir, boolean count) {

		String backupRootDir = getBackupRootDir();

		File infoPlist = new File(backupRootDir + backupDir + "/Info.plist");
		File maniPlist = new File(backupRootDir + backupDir + "/Manifest.plist");

		if (infoPlist.exists() && maniPlist.exists()) {

			NSDictionary infoDict = null;

			String backupDate = "";
			String deviceName = "";

			try {

				// The counter rises before parsing, so it also counts backups whose Info.plist
				// then fails to parse.
				if (count) {
					RecoveryWindow.backupCount++;
				}

				infoDict = (NSDictionary) PropertyListParser.parse(infoPlist);

				try {
					backupDate = infoDict.objectForKey("Last Backup Date").toString();
					// Parses the date text with the layout Date.toString uses and reformats it in
					// the short locale style; if that fails, backupDate keeps whatever text was
					// already read.
					SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
					Date date = sdf.parse(infoDict.objectForKey("Last Backup Date").toString());
					backupDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
				} catch (Exception e) {
					Log.log(e.getMessage());
				}

				deviceName = infoDict.objectForKey("Device Name").toString();

			} catch (Exception e) {
				Log.log("Could not detect backup. Backup is either incomplete or corrupted");
				Log.log("Exception parsing the information: " + e.getMessage());
				return "false";
			}

			return deviceName + " (" + backupDate + ")";

		} else {
			Log.log("Could not detect backup. Backup is either incomplete or corrupted");
			return "false";
		}

	}

	/**
	 * Works like getBackupSummary but takes a full folder path; here the counter always rises, and
	 * a missing plist logs both paths it checked.
	 */
	protected static String getBackupSummaryFromPath(String backupFolderPath, boolean count) {

		File infoPlist = new File(backupFolderPath + "/Info.plist");
		File maniPlist = new File(backupFolderPath + "/Manifest.plist");

		if (infoPlist.exists() && maniPlist.exists()) {

			NSDictionary infoDict = null;

			String backupDate = "";
			String deviceName = "";

			try {

				RecoveryWindow.backupCount++;

				infoDict = (NSDictionary) PropertyListParser.parse(infoPlist);

				try {
					backupDate = infoDict.objectForKey("Last Backup Date").toString();
					SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
					Date date = sdf.parse(infoDict.objectForKey("Last Backup Date").toString());
					backupDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
				} catch (Exception e) {
					Log.log(e.getMessage());
				}

				deviceName = infoDict.objectForKey("Device Name").toString();

			} catch (Exception e) {
				Log.log("Could not detect backup. Backup is either incomplete or corrupted");
				Log.log("Exception parsing the information: " + e.getMessage());
				return "false";
			}

			return deviceName + " (" + backupDate + ")";

		} else {
			Log.log("Could not detect backup. Backup is either incomplete or corrupted");
			Log.log("Info " + infoPlist.getAbsolutePath());
			Log.log("Mani " + maniPlist.getAbsolutePath());
			return "false";
		}

	}

	/**
	 * Fills the RecoveryWindow labels for one backup folder. Each label shows "--" when its key is
	 * missing, and all labels are blanked if either plist fails to parse or the version cannot be
	 * read.
	 */
	protected static void showBackupDetails(String backupDir) {

		NSDictionary infoDict = null;
		NSDictionary maniDict = null;
		File infoPlist = new File(backupDir + "/Info.plist");
		File maniPlist = new File(backupDir + "/Manifest.plist");

		try {

			infoDict = (NSDictionary) PropertyListParser.parse(infoPlist);
			maniDict = (NSDictionary) PropertyListParser.parse(maniPlist);

			try {
				RecoveryWindow.deviceValue.setText(infoDict.objectForKey("Device Name").toString());
			} catch (Exception e) {
				RecoveryWindow.deviceValue.setText("--");
			}

			try {

				String backupDate = "";

				SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
				Date date = sdf.parse(infoDict.objectForKey("Last Backup Date").toString());
				backupDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);

				RecoveryWindow.dateValue.setText(backupDate);

			} catch (Exception e) {
				RecoveryWindow.dateValue.setText("--");
			}

			try {
				RecoveryWindow.firmwareValue.setText(infoDict.objectForKey("Product Version").toString());
			} catch (Exception e) {
				RecoveryWindow.firmwareValue.setText("--");
			}

			// The flags cascade. For "9.3.5", the first two tests read "9" and the third reads
			// "9." (9.0), so six and seven are set and ten is cleared. For "10.2", the first two
			// read "1" and clear both flags, then 10.0 sets all three.
			if (Integer.parseInt(infoDict.objectForKey("Product Version").toString().substring(0, 1)) >= 6) {
				iosSixOrLater = true;
			} else {
				iosSixOrLater = false;
			}

			if (Integer.parseInt(infoDict.objectForKey("Product Version").toString().substring(0, 1)) >= 7) {
				iosSixOrLater = true;
				iosSevenOrLater = true;
			} else {
				iosSevenOrLater = false;
			}

			if (Float.parseFloat(infoDict.objectForKey("Product Version").toString().substring(0, 2)) >= 10) {
				iosSixOrLater = true;
				iosSevenOrLater = true;
				iosTenOrLater = true;
			} else {
				iosTenOrLater = false;
			}

			try {
				RecoveryWindow.imeiValue.setText(infoDict.objectForKey("IMEI").toString());
			} catch (Exception e) {
				RecoveryWindow.imeiValue.setText("--");
			}

			try {
				// Red marks an encrypted backup; only the text "false" counts as unencrypted.
				if (maniDict.objectForKey("IsEncrypted").toString().equalsIgnoreCase("false"))
					RecoveryWindow.statusValue.setForeground(Color.BLACK);
				else
					RecoveryWindow.statusValue.setForeground(Color.RED);
				RecoveryWindow.statusValue.setText(
						maniDict.objectForKey("IsEncrypted").toString().equalsIgnoreCase("false") ? "Unencrypted"
								: "Encrypted");
			} catch (Exception e) {
				RecoveryWindow.statusValue.setText("--");
			}

		} catch (Exception e) {

			RecoveryWindow.deviceValue.setText("");
			RecoveryWindow.dateValue.setText("");
			RecoveryWindow.firmwareValue.setText("");
			RecoveryWindow.imeiValue.setText("");
			RecoveryWindow.statusValue.setText("");
		}

	}

	protected static boolean hasInfoPlist(String backupDir) {
		return new File(backupDir + "/Info.plist").exists();
	}

	/**
	 * Null gives an empty string; otherwise Java escape sequences are applied and the result is
	 * trimmed.
	 */
	protected static String escapeForJava(String string) {
		if (string != null) {
			String escaped = StringEscapeUtils.escapeJava(string);
			return escaped.trim();
		} else {
			return "";
		}
	}

	/**
	 * Prefixes the file separator. For iOS 10 and later, the first two characters of the name
	 * become a subfolder, so "abcdef" gives "/ab/abcdef" where the separator is '/'.
	 */
	protected static String resolvePath(String filePath) {

		String fullPath = fileSeparator + filePath;

		if (iosTenOrLater) {
			if (fullPath != null && fullPath.equals("") == false) {
				fullPath = fileSeparator + fullPath.subSequence(1, 3) + fullPath;
			}
		}

		return fullPath;

	}

	/**
	 * Converts a backup timestamp in seconds to epoch milliseconds; null or empty input gives 0.
	 */
	protected static Long parseBackupDate(String dateString) {

		Long fileDate = 0L;

		if (dateString != null && dateString.equals("") == false) {

			if (iosTenOrLater) {

				// iOS 10 and later store fractional seconds that need the offset below:
				// "600000000.5" truncates to 600000000, adding 978307200 gives 1578307200, and
				// multiplying by 1000 gives 1578307200000.
				double fileDateD = Double.parseDouble(dateString);
				fileDate = (long) fileDateD;
				fileDate += 978307200; // seconds between 1970-01-01 and 2001-01-01
				fileDate = fileDate * 1000; // milliseconds
			} else {

				// Older backups hold whole seconds, so only the millisecond scale is applied;
				// non-numeric text throws NumberFormatException to the caller.
				fileDate = Long.parseLong(dateString);
				fileDate = fileDate * 1000;
			}

		}

		return fileDate;

	}

}
