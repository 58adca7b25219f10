package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Keeps the licence: a serial key bound to this computer's Software Id, saved with its email.
 */
public final class LicenseManager {

	/**
	 * Off Windows the folder of BackupManager's sid file; on Windows the working folder.
	 */
	private static File licenseDir() {
		if (BackupManager.isWindows()) {
			return new File(".");
		}
		return new File(System.getProperty("user.home") + "/Library/Application Support/ExampleVendor/ExampleApp");
	}

	private static File licenseFile() {
		return new File(licenseDir(), "license.txt");
	}

	protected static void ensureLicenseDir() {
		licenseDir().mkdirs();
	}

	protected static String sha1Hex(String s) {
		return DigestUtils.sha1Hex(s);
	}

	protected static String md5Hex(String s) {
		return DigestUtils.md5Hex(s);
	}

	/**
	 * 32 characters taken alternately from sha1Hex and md5Hex, starting with the SHA-1 one.
	 */
	protected static String interleavedDigest(String s) {
		String sha1 = sha1Hex(s);
		String md5 = md5Hex(s);
		StringBuilder merged = new StringBuilder();
		for (int ch = 0; ch < 32; ch++) {
			merged.append(ch % 2 == 0 ? sha1.charAt(ch) : md5.charAt(ch));
		}
		return merged.toString();
	}

	private static boolean isSerialValid(String email, String serial) {
		return BackupManager.isSidHashMatching(serial) || BackupManager.isSidHashMatchingSalted(serial)
				|| BackupManager.isDriveSidMatching(serial, md5Hex(email));
	}

	/**
	 * Saves the email and serial only when the serial is valid for this computer.
	 */
	protected static boolean activateLicense(String email, String serial) {
		if (!isSerialValid(email, serial)) {
			return false;
		}
		try {
			ensureLicenseDir();
			Files.write(licenseFile().toPath(), Arrays.asList(email, serial));
			return true;
		} catch (Exception e) {
			ErrorLog.log("Could not save the licence: " + e.getMessage());
			return false;
		}
	}

	protected static boolean hasValidLicense() {
		try {
			List<String> lines = Files.readAllLines(licenseFile().toPath());
			return lines.size() >= 2 && isSerialValid(lines.get(0), lines.get(1));
		} catch (Exception e) {
			return false;
		}
	}
}
