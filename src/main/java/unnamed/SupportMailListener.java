package unnamed;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

/**
 * Opens the mail client on the window's support address when its link is clicked.
 */
public class SupportMailListener extends MouseAdapter {

	protected final RecoveryWindow window;

	protected SupportMailListener(RecoveryWindow window) {
		this.window = window;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		try {
			Desktop.getDesktop().mail(new URI(window.supportMailto));
		} catch (Exception ex) {
			ErrorLog.log("Could not open the mail client: " + ex.getMessage());
		}
	}
}
