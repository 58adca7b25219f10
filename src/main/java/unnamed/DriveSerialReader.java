/*
 * Reads the serial number of drive C by running a generated VBScript through cscript, and keeps it
 * for later calls. Any failure, or empty output, ends the whole process with exit code 1.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public final class DriveSerialReader {

	/**
	 * "false" means the serial has not been read yet; any other value is returned without running
	 * the script again.
	 */
	private static String cachedDriveSerial = "false";

	protected static String getDriveSerial() {

		if (cachedDriveSerial.equalsIgnoreCase("false") == false) {
			return cachedDriveSerial;
		} else {
			cachedDriveSerial = readDriveSerial("C");
			return cachedDriveSerial;
		}

	}

	private static String readDriveSerial(String drive) {

		String result = "";

		try {

			File file = File.createTempFile("tmp", ".vbs");
			file.deleteOnExit();
			FileWriter fw = new java.io.FileWriter(file);

			// VBScript that prints the serial number of the given drive
			String vbs = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")"
					+ "\nSet colDrives = objFSO.Drives" + "\nSet objDrive = colDrives.item(\"" + drive + "\")"
					+ "\nWscript.Echo objDrive.SerialNumber";

			fw.write(vbs);
			fw.close();

			Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getPath());
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line;
			// All output lines are joined without separators, then trimmed before use.
			while ((line = input.readLine()) != null) {
				result += line;
			}

			input.close();

		} catch (Exception e) {
			System.exit(1);

		}

		if (result.trim().length() <= 0) {
			System.exit(1);
		}

		return result.trim();

	}

}
