package unnamed;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

/**
 * Opens the purchase page in the browser when "Buy Now" is clicked.
 */
public class StoreLinkListener extends MouseAdapter {

	protected static final String purchaseUrl = "http://www.northwind.example/encryptedrecovery";

	protected StoreLinkListener(RecoveryWindow window) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		try {
			Desktop.getDesktop().browse(new URI(purchaseUrl));
		} catch (Exception ex) {
			ErrorLog.log("Could not open the browser: " + ex.getMessage());
		}
	}
}
