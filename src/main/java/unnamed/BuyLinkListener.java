package unnamed;

/**
 * The support address in the failed-registration dialog: opens the mail client like "Need help?".
 */
public final class BuyLinkListener extends SupportMailListener {

	protected BuyLinkListener(RecoveryWindow window) {
		super(window);
	}
}
