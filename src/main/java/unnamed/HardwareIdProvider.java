package unnamed;

import java.io.File;
import java.io.FileWriter;

/**
 * Reads the motherboard serial number through a temporary VBScript run by cscript. This only
 * works on Windows.
 */
public final class HardwareIdProvider {

	protected static String getHardwareId() throws Exception {
		File file = File.createTempFile("tmp", ".vbs");
		file.deleteOnExit();
		FileWriter fw = new FileWriter(file);

		// VBScript that prints the serial number of the first motherboard WMI reports
		fw.write("Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")"
				+ "\nSet colItems = objWMIService.ExecQuery(\"Select * from Win32_BaseBoard\")"
				+ "\nFor Each objItem in colItems" + "\nWscript.Echo objItem.SerialNumber" + "\nExit For" + "\nNext");
		fw.close();

		Process p = Runtime.getRuntime().exec(new String[] { "cscript", "//NoLogo", file.getPath() });
		return new String(p.getInputStream().readAllBytes()).trim();
	}
}
