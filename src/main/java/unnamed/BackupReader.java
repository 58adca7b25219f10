package unnamed;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Opens the key bag of an encrypted backup with its password.
 */
public final class BackupReader {

	/**
	 * Returns the KeyBag with its class keys unwrapped, the String "false" when the password does
	 * not unwrap them, or null when Manifest.plist holds no readable key bag.
	 */
	protected static Object openBackup(String manifestPath, Object manifest, String password) {
		try {
			KeyBag bag = parseKeyBag(((NSData) ((NSDictionary) manifest).objectForKey("BackupKeyBag")).bytes());
			int iterations = ByteBuffer.wrap((byte[]) bag.attributes.get("ITER")).getInt();
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), (byte[]) bag.attributes.get("SALT"), iterations, 256);
			byte[] passwordKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			for (Object classKeys : bag.classes.values()) {
				HashMap tags = (HashMap) classKeys;
				if ((ByteBuffer.wrap((byte[]) tags.get("WRAP")).getInt() & 2) != 0) {
					byte[] key = AesDecryptor.unwrapKey(passwordKey, (byte[]) tags.get("WPKY"));
					if (key == null) {
						return "false";
					}
					tags.put("KEY", key);
				}
			}
			return bag;
		} catch (Exception e) {
			ErrorLog.log("Could not read the backup's key bag: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The bag is a run of tag (4 ASCII bytes), big-endian length (4 bytes) and value. Its own
	 * attributes come first; each UUID after the first starts a class key.
	 */
	private static KeyBag parseKeyBag(byte[] data) {
		KeyBag bag = new KeyBag();
		HashMap classKey = null;
		ByteBuffer buffer = ByteBuffer.wrap(data);
		while (buffer.remaining() >= 8) {
			byte[] tagBytes = new byte[4];
			buffer.get(tagBytes);
			String tag = new String(tagBytes);
			byte[] value = new byte[buffer.getInt()];
			buffer.get(value);
			if (tag.equals("UUID") && bag.attributes.containsKey("UUID")) {
				addClassKey(bag, classKey);
				classKey = new HashMap();
			}
			if (classKey != null) {
				classKey.put(tag, value);
			} else {
				bag.attributes.put(tag, value);
			}
		}
		addClassKey(bag, classKey);
		return bag;
	}

	private static void addClassKey(KeyBag bag, HashMap classKey) {
		if (classKey != null && classKey.containsKey("CLAS")) {
			bag.classes.put(Integer.valueOf(ByteBuffer.wrap((byte[]) classKey.get("CLAS")).getInt()), classKey);
		}
	}
}
