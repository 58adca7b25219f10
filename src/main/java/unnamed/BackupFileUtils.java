package unnamed;

import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * File helpers of the decryption: plists, whole files as bytes, and byte ranges.
 */
public final class BackupFileUtils {

	protected static String fileSeparator = File.separator;

	/**
	 * Returns the parsed plist, or null when it is missing or unreadable.
	 */
	protected final Object readPlistObject(String path) {
		try {
			return PropertyListParser.parse(new File(path));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the file's bytes, or null when it is missing or unreadable.
	 */
	protected static byte[] readFileBytes(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Creates missing parent folders, since iOS 10 files sit in a two-character subfolder.
	 */
	protected static void writeFileBytes(byte[] bytes, String path) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), bytes);
		} catch (Exception e) {
			ErrorLog.log("Could not write " + path + ": " + e.getMessage());
		}
	}

	protected static byte[] copyRange(byte[] bytes, int from, int to) {
		return Arrays.copyOfRange(bytes, from, to);
	}
}
