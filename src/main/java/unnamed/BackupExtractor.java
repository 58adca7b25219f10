package unnamed;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Methods used to manage the decryption of the currently parsed backup, and display data to the user
 */
public final class BackupExtractor {
	/**
	 * Never cleared, so entries from earlier calls on the same instance stay in it.
	 */
	private HashMap files = new HashMap();
	/**
	 * Static, so counters and callback are shared by all instances; decryptBackup resets done and
	 * total on each call.
	 */
	private static String backupDir = null;
	private static RecoveryWindow callback = null;
	private static int done = 0;
	private static int total = 0;

	/**
	 * Determines the total number of files to decrypt and calls decryptFiles
	 * @param backup
	 * @param callbackForGui
	 * @param outputDir
	 */
	protected final void decryptBackup(BackupIndex backup, RecoveryWindow callbackForGui, String outputDir) {
		if (LicenseManager.hasValidLicense()) {
			callback = callbackForGui;
			backupDir = outputDir;
			done = 0;
			total = 0;
			try {
				// Trusted files go in first, then fileIds entries override them; an ID missing
				// from getFiles maps to null and is skipped.
				this.files.putAll(backup.getTrustedFiles());
				for (String s : (List<String>)backup.getFileIds()) {
					this.files.put(s, backup.getFiles().get(s));
				}
				callback.setLoadingMessage("Decrypting " + this.files.size() + " files");
				decryptFiles(this.files, backup.getKeys(), backup.getBackupPath(), backupDir);
			} catch (Exception e) {
				ErrorLog.log(e.getMessage());
				// The caller reports the failed recovery.
				throw e;
			}
			
			// The plists are copied only once decryption has finished, and only under a valid
			// license.
			copyFileIfExists(backup.getBackupPath() + BackupFileUtils.fileSeparator + "Info.plist", backupDir + BackupFileUtils.fileSeparator + "Info.plist");
			copyFileIfExists(backup.getBackupPath() + BackupFileUtils.fileSeparator + "Status.plist", backupDir + BackupFileUtils.fileSeparator + "Status.plist");
			copyFileIfExists(backup.getBackupPath() + BackupFileUtils.fileSeparator + "Manifest.plist", backupDir + BackupFileUtils.fileSeparator + "Manifest.plist");
			copyFileIfExists(backup.getBackupPath() + BackupFileUtils.fileSeparator + "Manifest.mbdb", backupDir + BackupFileUtils.fileSeparator + "Manifest.mbdb");
		} else {
			callbackForGui.showEncryptedDialog();
		}
	}

	/**
	 * Checks files total and adds them for decryption using aesDecryptor
	 * @param records
	 * @param bag
	 * @param dataDir
	 * @param outputDir
	 */
	private void decryptFiles(HashMap records, KeyBag bag, String dataDir, String outputDir) {
		List keys = new ArrayList(records.keySet());
		if (keys.isEmpty()) {
			ErrorLog.log("System Error - Improper Java Configuration!");
		}
		// The total counts every key, including directories and records that are skipped.
		total = keys.size();
		for (int i = 0; i < keys.size(); i++) {
			FileRecord rec = (FileRecord)records.get(keys.get(i));
			if (rec != null) {
				if (!rec.isDirectory()) {
					// The input and output paths join the ID with fileSeparator directly instead
					// of using resolvePath.
					File inputFile = new File(dataDir + BackupFileUtils.fileSeparator + keys.get(i));
					File outputFile = new File(outputDir + BackupFileUtils.fileSeparator + keys.get(i));
					if ((inputFile.exists()) && (rec.getKey() != null) && (bag != null)) {
						// done counts only files that exist and are decrypted or copied.
						done += 1;
						byte[] unwrappedKey = unwrapKey(rec.getFlags(), rec.getKey(), bag);
						new AesDecryptor(unwrappedKey).decryptFile(inputFile, outputFile);
					} else if (inputFile.exists() && rec.getKey() == null && bag != null) { //not an encrypted file, directly copy into out dir
						done += 1;
						try {
							FileUtils.copyFile(inputFile, outputFile);
						} catch (Exception e) {
							ErrorLog.log(e.getMessage());
						}
					}
					// Progress is reported for every non-directory record, even one that is
					// skipped.
					callback.setLoadingMessage("Decrypting " + done + " of " + total + " files");
				}
			}
		}
	}

	/**
	 * Unwraps a file's key with the class key from the key bag
	 * @param protectionClass
	 * @param key
	 * @param keys
	 * @return byte[]
	 */
	private static byte[] unwrapKey(byte[] protectionClass, byte[] key, KeyBag keys) {
		byte[] result = null;

		byte[] wrappedKey = BackupFileUtils.copyRange(key, 4, key.length);
		if (wrappedKey.length > 0) {
			int classNum = Integer.parseInt(new BigInteger(protectionClass).toString());
			HashMap classKeys = (HashMap)keys.classes.get(classNum);
			if ((classKeys != null) && (classKeys.containsKey("KEY"))) {
				byte[] classKey = (byte[]) classKeys.get("KEY");

				if (wrappedKey.length == 40) {
					result = AesDecryptor.unwrapKey(classKey, wrappedKey);
				}
			}
		}
		return result;
	}

	/**
	 * Copies a file, if it exists, to the output directory (e.g., Info.plist)
	 * @param inputFile
	 * @param outputFile
	 */
	private static void copyFileIfExists(String inputFile, String outputFile) {
		File plist = new File(inputFile);
		File plistOut = new File(outputFile);
		try {
			if (plist.exists()) {
				FileUtils.copyFile(plist, plistOut);
			}
		} catch (Exception e) {
			ErrorLog.log(e.getMessage());
		}
	}
}
