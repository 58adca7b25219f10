package unnamed;

/**
 * The link in the encrypted-backup dialog: opens the same purchase page as "Buy Now".
 */
public final class EncryptedRecoveryLinkListener extends StoreLinkListener {

	protected EncryptedRecoveryLinkListener(RecoveryWindow window) {
		super(window);
	}
}
