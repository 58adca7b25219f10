package unnamed;

import java.math.BigInteger;

/**
 * Simple data object designed to hold information of single files
 */
public final class FileRecord {
	/**
	 * -12345 marks that the file type has not been computed yet; isDirectory caches mode & 0xF000
	 * on its first call.
	 */
	private int directoryFlag = -12345;
	private String domain;
	private String path;
	private byte[] record;
	private BigInteger mode;
	private BigInteger size;
	private byte[] flags;
	private BigInteger propertyCount;
	private byte[] key;
	
	/**
	 * Returns the domain of a "FileRecord"
	 */
	protected final String getDomain() {
		return this.domain;
	}
	
	/**
	 * Sets the domain of a "FileRecord"
	 * @param s
	 */
	protected final void setDomain(String s) {
		this.domain = s;
	}
	
	/**
	 * Sets the path of a "FileRecord"
	 * @param s
	 */
	protected final void setPath(String s) {
		this.path = s;
	}
	
	/**
	 * Returns the path of a "FileRecord"
	 */
	protected final String getPath() {
		return this.path;
	}
	
	/**
	 * Allows the user to set the "FileRecord" encryption key
	 * @param k
	 */
	protected final void setKey(byte[] k) {
		// Null when the manifest gives no key, which makes the record be copied instead of
		// decrypted.
		this.key = k;
	}
	
	/**
	 * Obtains the "FileRecord" encryption key
	 */
	protected final byte[] getKey() {
		return this.key;
	}
	
	/**
	 * Sets the "FileRecord" record
	 * @param r
	 */
	protected final void setRecord(byte[] r) {
		this.record = r;
	}
	
	/**
	 * Returns the "FileRecord" record
	 */
	protected final byte[] getRecord() {
		return this.record;
	}
	
	/**
	 * Allows the user to set a new "FileRecord" file mode
	 * @param m
	 */
	protected final void setMode(BigInteger m) {
		this.mode = m;
	}
	
	/**
	 * Sets the bigInteger for the file size
	 * @param b
	 */
	protected final void setSize(BigInteger b) {
		this.size = b;
	}
	
	/**
	 * Returns the bigInteger of the file size
	 */
	protected final BigInteger getSize() {
		return this.size;
	}

	/**
	 * Sets the flags
	 */
	protected final void setFlags(byte[] b) {
		// A single byte, used by unwrapKey as the protection class number.
		this.flags = b;
	}
	
	/**
	 * Returns the flags
	 */
	protected final byte[] getFlags() {
		return this.flags;
	}
	
	/**
	 * Sets the bigInteger for the propertyCount
	 * @param p
	 */
	protected final void setPropertyCount(BigInteger p) {
		this.propertyCount = p;
	}
	
	/**
	 * Returns the bigInteger of propertyCount
	 */
	protected final BigInteger getPropertyCount() {
		return this.propertyCount;
	}
	
	/**
	 * Returns whether the file mode marks a directory
	 */
	protected final boolean isDirectory() {
		// setMode must come before the first call, and later changes to mode do not refresh the
		// cache.
		if (this.directoryFlag == -12345) {
			this.directoryFlag = Integer.parseInt(this.mode.toString()) & 0xF000;
		}
		// 16384 is 0x4000, the directory file type.
		if (this.directoryFlag == 16384) {
			return true;
		}
		return false;
	}
}
