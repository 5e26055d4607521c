package com.soltatec.helper;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps small values (the remembered customer number and code) unreadable in the preferences. The
 * caller's passphrase is stretched with PBKDF2 into an AES key; a fresh salt and IV travel with
 * each value, so the stored text is Base64 of salt, IV and ciphertext.
 */
public class AppCrypt {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * A new 16-byte salt per value means the same passphrase derives a different key each time.
	 */
	private static final int SALT_LENGTH = 16;
	/**
	 * AES-CBC needs an IV of exactly one 16-byte block.
	 */
	private static final int IV_LENGTH = 16;
	private static final int ITERATIONS = 1000;
	/**
	 * A 128-bit derived key makes this AES-128.
	 */
	private static final int KEY_BITS = 128;

	public static String encrypt(String passphrase, String value) throws Exception {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		// With a fresh salt and IV, the same value encrypts to different text on every call.
		// Stored values therefore cannot be compared as text.
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, passphrase, salt, iv).doFinal(value.getBytes(UTF8));
		// The layout is salt at 0, IV at 16 and ciphertext from 32. decrypt reads the same
		// offsets.
		byte[] out = new byte[SALT_LENGTH + IV_LENGTH + cipherText.length];
		System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
		System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
		System.arraycopy(cipherText, 0, out, SALT_LENGTH + IV_LENGTH, cipherText.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Reverses encrypt with the same passphrase. Text that is not such a value, or was written
	 * with another passphrase, throws.
	 */
	public static String decrypt(String passphrase, String data) throws Exception {
		byte[] in = Base64.decode(data, Base64.NO_WRAP);
		// PKCS5 padding makes every ciphertext at least one 16-byte block, so a real value is at
		// least 48 bytes.
		if (in.length <= SALT_LENGTH + IV_LENGTH) {
			throw new IllegalArgumentException("not an encrypted value");
		}
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(in, 0, salt, 0, SALT_LENGTH);
		System.arraycopy(in, SALT_LENGTH, iv, 0, IV_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, passphrase, salt, iv)
				.doFinal(in, SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH);
		return new String(plain, UTF8);
	}

	private static Cipher cipher(int mode, String passphrase, byte[] salt, byte[] iv) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// The key is derived again on every call, at 1000 HMAC-SHA1 rounds each time.
		byte[] key = factory.generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
