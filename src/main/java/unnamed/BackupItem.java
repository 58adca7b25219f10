package unnamed;

/**
 * An entry of the backup combo: the label it shows and the folder, or marker, it stands for.
 */
public final class BackupItem {

	protected final String label;
	protected final String path;

	protected BackupItem(String label, String path) {
		this.label = label;
		this.path = path;
	}

	@Override
	public String toString() {
		return label;
	}
}
