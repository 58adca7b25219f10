package unnamed;

import java.util.HashMap;
import java.util.List;

/**
 * Simple class to hold data for the backup currently being parsed 
 */
public final class BackupIndex {
	private String backupPath = null;
	private KeyBag keys;
	private HashMap files;
	private HashMap trustedFiles;
	private List fileIds;

	/**
	 * A simple getter and setter section
	 * Returns the backup path to decrypt
	 */
	protected final String getBackupPath() {
		return this.backupPath;
	}
	
	/**
	 * Allows the path for the backup to be decrypted to be set
	 * @param s
	 */
	protected final void setBackupPath(String s) {
		this.backupPath = s;
	}
	
	/**
	 * Returns the KeyBag
	 */
	protected final KeyBag getKeys() {
		return this.keys;
	}
	
	/**
	 * Allows the KeyBag to be set
	 * @param k
	 */
	protected final void setKeys(KeyBag k) {
		this.keys = k;
	}
	
	/**
	 * Returns the files in the backup
	 */
	protected final HashMap getFiles() {
		return this.files;
	}
	
	/**
	 * Lets the user set the files for the backup
	 * @param h
	 */
	protected final void setFiles(HashMap h) {
		this.files = h;
	}
	
	/**
	 * Returns the trusted files for the backup
	 */
	protected final HashMap getTrustedFiles() {
		return this.trustedFiles;
	}
	
	/**
	 * Lets the user set the trusted files for the backup
	 * @param h
	 */
	protected final void setTrustedFiles(HashMap h) {
		this.trustedFiles = h;
	}
	
	/**
	 * Returns a list of file IDs for the backup
	 */
	protected final List getFileIds() {
		return this.fileIds;
	}
	
	/**
	 * Lets the user set a list of file IDs for the backup
	 * @param h
	 */
	protected final void setFileIds(List h) {
		this.fileIds = h;
	}
}
