package unnamed;

import javax.swing.SwingUtilities;

/**
 * Shows how many items of each kind the decrypted key databases in outputPath hold. The counts do
 * not depend on the index, which is filled only for a registered user.
 */
public final class DecryptionWorker implements Runnable {

	private final String outputPath;
	private final RecoveryWindow callback;

	protected DecryptionWorker(String outputPath, RecoveryWindow callback, BackupIndex index) {
		this.outputPath = outputPath;
		this.callback = callback;
	}

	@Override
	public final void run() {
		String[] counts = LoadBackupTask.countItems(outputPath);
		SwingUtilities.invokeLater(() -> {
			LoadBackupTask.setCountLabels(counts);
			callback.showBackupPanel();
		});
	}
}
