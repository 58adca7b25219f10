package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

/**
 * BackupDecryptor looks at the manifest and prepares an index of files
 */
public final class BackupDecryptor implements Runnable {
	/**
	 * Every parsed record, keyed by the SHA-1 hex of "domain-path"; keyedRecords holds only the
	 * records whose ID is in fileIds.
	 */
	private HashMap records = new HashMap();
	private HashMap keyedRecords = new HashMap();
	private byte[] data;
	private int dataLength;
	/**
	 * Parsing of Manifest.mbdb starts at byte 6, after the fixed header, and advances through the
	 * data in place.
	 */
	private int offset = 6;
	private int recordCount = 0;
	private String backupPath = null;
	private String outputPath = null;
	private RecoveryWindow callback = null;
	private String manifestPath = null;
	private String password = null;
	private boolean keepState = false;
	/**
	 * Stays true unless keyed records are found; run resets the password field only while this is
	 * true.
	 */
	private boolean idle = true;
	private final List fileIds = new ArrayList();

	/**
	 * Constructor, sets up the decryptor for encrypted backups
	 * @param backupDir
	 * @param outputDir
	 * @param password
	 * @param keepState
	 * @param callback
	 */
	protected BackupDecryptor(String backupDir, String outputDir, String password, boolean keepState, RecoveryWindow callback) {
		this.backupPath = backupDir;
		this.outputPath = outputDir;
		this.manifestPath = this.backupPath + BackupFileUtils.fileSeparator + "Manifest.plist";
		this.keepState = keepState;
		this.callback = callback;
		this.password = password;
		this.offset = 6;
		this.recordCount = 0;
		this.records.clear();
	}
	
	/**
	 * Main run method for thread
	 */
	public final void run() {
		this.callback.setLoading(true);
        this.callback.setLoadingMessage("Validating Password...");
        
        try { Thread.sleep(250); } catch (InterruptedException e) { }
        
        // If the password is wrong, reset the UI
        Object manifest = new BackupFileUtils().readPlistObject(this.manifestPath);
        Object keys = BackupReader.openBackup(this.manifestPath, manifest, this.password);
        // openBackup signals a wrong password with the String "false"; a KeyBag means success, and
        // any other result skips scanning but still resets the UI below.
        if (keys instanceof String && ((String)keys).equalsIgnoreCase("false")) {
        	this.callback.setLoadingMessage("");
        	this.callback.setLoading(false);
        	this.callback.setPasswordResult(false);
        	this.idle = true;
        // Otherwise continue with decryption
        } else {
        	KeyBag bag = null;
        	if (keys instanceof KeyBag) {
        		bag = (KeyBag)keys;
        		this.callback.setPasswordResult(true);
        		this.callback.setLoadingMessage("Scanning...");
        		try { Thread.sleep(1000); } catch (InterruptedException e) { }
        		// A missing Manifest.mbdb is passed as null so that parseManifest reports a
        		// damaged backup.
        		File mdbFile = new File(this.backupPath + BackupFileUtils.fileSeparator + "Manifest.mbdb"); //Read in and Parse the manifest data
        		if (!mdbFile.exists()) {
        			mdbFile = null;
        		}
        		parseManifest(mdbFile);
        		if (this.keyedRecords != null && !this.keyedRecords.isEmpty()) {
        			this.idle = false;
        			BackupIndex index = new BackupIndex();
        			// Decryption runs on this thread and finishes before the worker thread starts;
        			// the worker gets the same index instance that is filled below.
        			decryptFiles(this.keyedRecords, bag, this.backupPath);
        			DecryptionWorker worker = new DecryptionWorker(this.outputPath,this.callback, index);
        			Thread workerThread = new Thread(worker);
        			workerThread.start();
        			// The index is filled and handed to the callback only when keepState is set.
        			if (this.keepState) {
        				index.setFiles(this.records);
        				index.setTrustedFiles(this.keyedRecords);
        				index.setFileIds(new ArrayList(this.records.keySet()));
        				index.setKeys(bag);
        				index.setBackupPath(this.backupPath);
        				this.callback.backupLoaded = true;
        				this.callback.currentBackup = index;
        			}
        		}
        	}
        }
        
        // Reset the dialog and UI for the next scan
        this.callback.setLoadingMessage("");
        this.callback.setLoading(false);
        
        // Reached with idle still true on a wrong password, a missing key bag or no keyed records.
        if (this.idle) {
        	this.callback.resetPasswordField(false);
        }
	}

	/**
	 * Decrypts each non-directory record and writes it to the output path
	 * @param records
	 * @param bag
	 * @param dataDir
	 */
	private void decryptFiles(HashMap records, KeyBag bag, String dataDir) {
		// Directory records are skipped and nothing is created for them; each file is written
		// under its hashed ID, not its domain path.
		List keys = new ArrayList(records.keySet());
		for (int i = 0; i < keys.size(); i++) {
			FileRecord rec = (FileRecord)records.get(keys.get(i));
			if (rec.isDirectory()) {
				continue;
			}
			byte[] decryptedBytes = decryptFile(dataDir, (String)keys.get(i), rec, bag);
			if (decryptedBytes != null) {
				BackupFileUtils.writeFileBytes(decryptedBytes, this.outputPath + BackupManager.resolvePath((String)keys.get(i)));
			}
		}
	}
		
	/**
	 * Locates encrypted file, determines proper decryption key, and inputs to decryptBytes method, returns byte[] back
	 * @param dataPath
	 * @param fileId
	 * @param fileInfo
	 * @param keys
	 * @return returns decrypted bytes for a file
	 */
	private byte[] decryptFile(String dataPath, String fileId, FileRecord fileInfo, KeyBag keys) {
		try {
			byte[] decryptedData = null;
			byte[] cipherText = BackupFileUtils.readFileBytes(dataPath + BackupManager.resolvePath(fileId));
			// Keyed records are unwrapped and decrypted, unkeyed ones are copied as plain bytes,
			// and a null key bag yields null.
			if (cipherText != null && fileInfo.getKey() != null && keys != null) {
				byte[] key = unwrapKey(fileInfo.getFlags(), fileInfo.getKey(), keys);
				if (key != null && key.length > 0) {
					decryptedData = new AesDecryptor(key).decryptBytes(cipherText);
					// This one ID keeps the full decrypted length; every other file is cut to the
					// size recorded in the manifest.
					if (fileId.equalsIgnoreCase("3d0d7e5fb2ce288813306e4d4636395e047a3d28")) {
						decryptedData = BackupFileUtils.copyRange(decryptedData, 0, decryptedData.length);
					} else {
						// A size above Integer.MAX_VALUE makes parseInt throw, and the catch below
						// reports that and returns null.
						decryptedData = BackupFileUtils.copyRange(decryptedData, 0, Integer.parseInt(fileInfo.getSize().toString()));
					}
				}
			} 
			else if (cipherText != null && fileInfo.getKey() == null && keys != null) {
				decryptedData = BackupFileUtils.copyRange(cipherText, 0, Integer.parseInt(fileInfo.getSize().toString()));
			}
			return decryptedData;
		} catch (Exception e) {
			ErrorLog.log("Could not decrypt " + fileId + ": " + e.getMessage());
		}
		return null;
	}

	/**
	 * Unwraps a file's key with the class key from the key bag
	 * @param protectionClass
	 * @param key
	 * @param keys
	 * @return the unwrapped key, or null
	 */
	private static byte[] unwrapKey(byte[] protectionClass, byte[] key, KeyBag keys) {
		byte[] result = null;

		// The first 4 bytes of the stored key are skipped, so a 44-byte stored key leaves 40 bytes
		// to unwrap.
		byte[] wrappedKey = BackupFileUtils.copyRange(key, 4, key.length);
		if (wrappedKey.length > 0) {
			// The flags byte is read as signed, so 0x83 gives class -125 rather than 131.
			int classNum = Integer.parseInt(new BigInteger(protectionClass).toString());
			HashMap classKeys = (HashMap)keys.classes.get(classNum);
			if (classKeys != null && classKeys.containsKey("KEY")) {
				byte[] classKey = (byte[])classKeys.get("KEY");

				// Only a 40-byte wrapped key is unwrapped; any other length returns null.
				if (wrappedKey.length == 40) {
					result = AesDecryptor.unwrapKey(classKey, wrappedKey);
				}
			}
		}
		return result;
	}

	/**
	 * Parses the Manifest.mbdb records into the record maps
	 * @param manifestFile
	 */
	private void parseManifest(File manifestFile) {
		// Only records whose hashed ID is in this list go into keyedRecords; each call appends the
		// list again.
		try {
			fileIds.add("31bb7ba8914766d4ba40d6dfb6113c8b614be442");
			fileIds.add("3d0d7e5fb2ce288813306e4d4636395e047a3d28");
			fileIds.add("ca3bc056d4da0bbf88b5fb3be254f3b7147e639c");
			fileIds.add("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca");
			fileIds.add("2041457d5fe04d39d0ab481178355df6781e6858");
			fileIds.add("303e04f2a5b473c5ca2127d65365db4c3e055c05");
			fileIds.add("bedec6d42efe57123676bfa31e98ab68b713195f");
			fileIds.add("12b144c0bd44f2b3dffd9186d3f9c05b917cee25");
			
			if (manifestFile != null && manifestFile.exists()) {
				try {
					this.data = readAllBytes(manifestFile);
				} catch (Exception e) {
					this.callback.showDamagedBackupError();
					return;
				}
				this.dataLength = this.data.length;
				// Each record holds the domain, path, target, digest and key as length-prefixed
				// fields, then a fixed 40-byte block, then the property pairs.
				while (this.offset < this.dataLength) {
					FileRecord record = new FileRecord();
					BigInteger length = readLength();
					// A length of zero or less, including FF FF (-1) or anything from 0x8000 up,
					// means the field is absent.
					if (length.signum() == 1) {
						String domain = readString(Integer.parseInt(length.toString()));
						record.setDomain(domain);
					} else {
						record.setDomain("None");
					}
					length = readLength();
					if (length.signum() == 1) {
						String path = readString(Integer.parseInt(length.toString()));
						record.setPath(path);
					} else {
						record.setPath("None");
					}
					length = readLength();
					if (length.signum() == 1) {
						// The link target is read only to advance the offset.
						readString(Integer.parseInt(length.toString()));
					}
					length = readLength();
					if (length.signum() == 1) {
						byte[] digest = new byte[Integer.parseInt(length.toString())];
						// The digest is copied only if it ends before the data does, but the
						// offset always moves past it, and the value is discarded.
						if (this.offset + digest.length < this.dataLength) {
							int index = 0;
							for (int x = this.offset; x < this.offset + digest.length; x++) {
								digest[index] = this.data[x];
								index++;
							}
						}
						this.offset += digest.length;
					}
					length = readLength();
					if (length.signum() == 1) {
						byte[] key = new byte[Integer.parseInt(length.toString())];
						if (this.offset + key.length < this.dataLength) {
							int index = 0;
							for (int x = this.offset; x < this.offset + key.length; x++) {
								key[index] = this.data[x];
								index++;
							}
						}
						this.offset += key.length;
						record.setKey(key);
					} else {
						record.setKey(null);
					}
					// Block layout: mode 0-1, inode 2-9, uid 10-13, gid 14-17, mtime 18-21, atime
					// 22-25, ctime 26-29, size 30-37, flags 38, property count 39. If fewer than
					// 40 bytes remain, it stays all zeros and the offset does not move.
					byte[] rec = new byte[40];
					if (this.offset + rec.length <= this.dataLength) {
						int index = 0;
						for (int x = this.offset; x < this.offset + rec.length; x++) {
							rec[index] = this.data[x];
							index++;
						}
						this.offset += rec.length;
					}
					record.setRecord(rec);
					byte[] bytes = record.getRecord();
					byte[] modeint = new byte[2];
					for (int i = 0; i < 2; i++) {
						modeint[i] = bytes[i];
					}
					// Mode is signed: 0x81A4 gives -32348, yet masking with 0xF000 in isDirectory
					// still yields 0x8000.
					BigInteger mode = new BigInteger(modeint);
					record.setMode(mode);
					BigInteger inode = readInode(record.getRecord());
					BigInteger uid = readUid(record.getRecord());
					BigInteger gid = readGid(record.getRecord());
					BigInteger mtime = readMtime(record.getRecord());
					BigInteger atime = readAtime(record.getRecord());
					BigInteger ctime = readCtime(record.getRecord());
					record.setSize(readSize(record.getRecord()));
					byte[] flags = new byte[1];
					flags[0] = bytes[38];
					record.setFlags(flags);
					byte[] count = new byte[1];
					count[0] = bytes[39];
					// The signed count makes 0x80 or higher negative, and the loop below is then
					// skipped.
					record.setPropertyCount(new BigInteger(count));
					int propertyCount = Integer.parseInt(record.getPropertyCount().toString());
					if (propertyCount != 0) {
						// Properties are read only to advance the offset; the map is not stored on
						// the record.
						HashMap properties = new HashMap();
						for (int i = 0; i < propertyCount; i++) {
							length = readLength();
							String propertyName = null;
							if (length.signum() == 1) {
								propertyName = readString(Integer.parseInt(length.toString()));
							} else {
								propertyName = "None";
							}
							length = readLength();
							String propertyValue = null;
							if (length.signum() == 1) {
								propertyValue = readString(Integer.parseInt(length.toString()));
							} else {
								propertyValue = "None";
							}
							properties.put(propertyName, propertyValue);
						}
					}
					this.recordCount += 1;
					// For domain "D" and path "p" this gives "D-p"; a "None" path gives "D-",
					// while a "None" domain is kept literally.
					String fileId = record.getDomain() + "-" + (record.getPath().equalsIgnoreCase("None") ? "" : record.getPath());
					String sha1FileId = sha1Hex(fileId);
					// %02x yields 40 characters for a SHA-1 digest, so this branch never fires. A
					// null hash throws here and ends the whole parse.
					if (sha1FileId.length() % 2 == 1) {
						sha1FileId = "0" + sha1FileId;
					}
					try {
						if (this.fileIds.contains(sha1FileId)) {
							File actualFile = new File(this.backupPath + BackupManager.resolvePath(sha1FileId));
							// For listed IDs the size is only ever raised to the on-disk length,
							// never lowered.
							if (actualFile.exists() && record.getSize().longValue() < actualFile.length()) {
								record.setSize(BigInteger.valueOf(actualFile.length()));
							}
						}
					} catch (Exception e) {}
					// A later record with the same ID replaces the earlier one.
					this.records.put(sha1FileId, record);
					if (this.fileIds.contains(sha1FileId)) {
						this.keyedRecords.put(sha1FileId, record);
					}
				}
			} else {
				this.callback.showDamagedBackupError();
			}
		} catch (Exception e) { }
	}

	/**
	 * Reads a two-byte length field
	 * @return length
	 */
	private BigInteger readLength() {
		// Big-endian signed 16-bit: 01 2C gives 300. With fewer than 2 bytes left it returns 0
		// without advancing.
		byte[] length = new byte[2];
		if (this.offset + 1 < this.dataLength) {
			length[0] = this.data[this.offset];
			length[1] = this.data[(this.offset + 1)];
			this.offset += 2;
		}
		return new BigInteger(length);
	}

	/**
	 * Reads a string of the given length
	 * @param length
	 * @return the string read
	 */
	private String readString(int length) {
		StringBuffer buff = new StringBuffer();
		// A string that would run past the end of the data is not read, which gives "" and no
		// advance.
		if (this.offset + length <= this.dataLength) {
			// The bytes are UTF-8, as is the "domain-path" whose SHA-1 names the file.
			buff.append(new String(this.data, this.offset, length, StandardCharsets.UTF_8));
			this.offset += length;
		}
		return buff.toString();
	}

	/**
	 * Reads the inode field of a record
	 * @param bytes
	 * @return inode
	 */
	private static BigInteger readInode(byte[] bytes) {
		byte[] inode = new byte[8];
		for (int i = 0; i < inode.length; i++) {
			inode[i] = bytes[(i + 2)];
		}
		return new BigInteger(inode);
	}

	/**
	 * Reads the uid field of a record
	 * @param bytes
	 * @return uid
	 */
	private static BigInteger readUid(byte[] bytes) {
		byte[] uid = new byte[4];
		for (int i = 0; i < uid.length; i++) {
			uid[i] = bytes[(i + 10)];
		}
		return new BigInteger(uid);
	}

	/**
	 * Reads the gid field of a record
	 * @param bytes
	 * @return gid
	 */
	private static BigInteger readGid(byte[] bytes) {
		byte[] gid = new byte[4];
		for (int i = 0; i < gid.length; i++) {
			gid[i] = bytes[(i + 14)];
		}
		return new BigInteger(gid);
	}

	/**
	 * Reads the mtime field of a record
	 * @param bytes
	 * @return mtime
	 */
	private static BigInteger readMtime(byte[] bytes) {
		byte[] mtime = new byte[4];
		for (int i = 0; i < mtime.length; i++) {
			mtime[i] = bytes[(i + 18)];
		}
		return new BigInteger(mtime);
	}

	/**
	 * Reads the atime field of a record
	 * @param bytes
	 * @return atime
	 */
	private static BigInteger readAtime(byte[] bytes) {
		byte[] atime = new byte[4];
		for (int i = 0; i < atime.length; i++) {
			atime[i] = bytes[(i + 22)];
		}
		return new BigInteger(atime);
	}

	/**
	 * Reads the ctime field of a record
	 * @param bytes
	 * @return ctime
	 */
	private static BigInteger readCtime(byte[] bytes) {
		byte[] ctime = new byte[4];
		for (int i = 0; i < ctime.length; i++) {
			ctime[i] = bytes[(i + 26)];
		}
		return new BigInteger(ctime);
	}

	/**
	 * Reads the size field of a record
	 * @param bytes
	 * @return size
	 */
	private static BigInteger readSize(byte[] bytes) {
		// Eight bytes, big-endian and signed.
		byte[] size = new byte[8];
		for (int i = 0; i < size.length; i++) {
			size[i] = bytes[(i + 30)];
		}
		return new BigInteger(size);
	}

	/**
	 * Reads the whole file into a byte array
	 * @param file
	 * @return content
	 * @throws IOException
	 */
	private static byte[] readAllBytes(File file) throws IOException {
		FileInputStream fin = null;
		// The length is cast to int. An empty file reads 0 bytes, not -1, and so yields an empty
		// array.
		byte[] content = new byte[(int) file.length()];
		try {
			fin = new FileInputStream(file);
			if (fin.read(content) == -1) {
				throw new IOException("EOF reached while trying to read the whole file");
			}
		} catch (Throwable readError) {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException closeError) {
				// A failed close returns null instead of rethrowing.
				return null;
			}
			throw readError;
		}
		try {
			fin.close();
		} catch (IOException closeError) {
			return null;
		}
		return content;
	}

	/**
	 * Returns the lowercase hex SHA-1 of a string
	 * @param input
	 * @return the hex digest, or null on failure
	 */
	private static String sha1Hex(String input) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			Formatter f = new Formatter();
			for (byte b : sha1.digest(input.getBytes(StandardCharsets.UTF_8))) {
				f.format("%02x", b);
			}
			return f.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
