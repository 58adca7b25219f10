package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads the hardware serial number of a Mac, as ioreg prints it.
 */
public final class SystemIdProvider {

	/**
	 * Returns the String "false" when the serial number cannot be read.
	 */
	protected static String getSystemId() {
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "ioreg", "-rd1", "-c", "IOPlatformExpertDevice" });
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				if (line.contains("\"IOPlatformSerialNumber\"")) {
					input.close();
					String[] parts = line.split("\"");
					return parts[parts.length - 1];
				}
			}
			input.close();
		} catch (Exception e) {
			Log.log(e.getMessage());
		}
		return "false";
	}
}
