package unnamed;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * AES-256-CBC with an all-zero IV, as backup files are encrypted, and the RFC 3394 key unwrap.
 */
public final class AesDecryptor {

	private final byte[] key;

	protected AesDecryptor(byte[] key) {
		this.key = key;
	}

	/**
	 * Leaves the padding on: BackupDecryptor cuts the result to the manifest's size.
	 */
	protected final byte[] decryptBytes(byte[] bytes) throws Exception {
		return cipher("AES/CBC/NoPadding").doFinal(bytes);
	}

	/**
	 * Writes the decrypted file to out with its PKCS#7 padding removed.
	 */
	protected final void decryptFile(File in, File out) {
		try {
			out.getParentFile().mkdirs();
			Files.write(out.toPath(), cipher("AES/CBC/PKCS5Padding").doFinal(Files.readAllBytes(in.toPath())));
		} catch (Exception e) {
			ErrorLog.log("Could not decrypt " + in.getName() + ": " + e.getMessage());
		}
	}

	private Cipher cipher(String transformation) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher;
	}

	/**
	 * Returns the unwrapped key, or null when the integrity check fails.
	 */
	protected static byte[] unwrapKey(byte[] kek, byte[] wrapped) {
		try {
			Cipher cipher = Cipher.getInstance("AESWrap");
			cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			return cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
		} catch (Exception e) {
			return null;
		}
	}

	protected static boolean isBlank(String text) {
		return StringUtils.isBlank(text);
	}
}
