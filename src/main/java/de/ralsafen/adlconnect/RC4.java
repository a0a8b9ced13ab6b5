/*
 * Wraps the javax.crypto RC4 Cipher in one static call and turns its checked exceptions into an
 * IllegalStateException.
 */
package de.ralsafen.adlconnect;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RC4 {

	/**
	 * RC4 stream cipher through javax.crypto. The result has the same length as plain; encrypting
	 * the result again with the same key gives plain back.
	 */
	static byte[] encrypt(byte[] plain, byte[] key) {
		try {
			// A new Cipher is made for each call, so every call starts the keystream afresh from
			// key.
			Cipher cipher = Cipher.getInstance("RC4");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
			return cipher.doFinal(plain);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("RC4 encryption failed", e);
		}
	}
}
