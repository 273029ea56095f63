package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import android.util.Base64;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encryption of secured parameters: a session AES key (128 bit), handed to
 * the server wrapped with its RSA public key (res/raw/server_public_key),
 * encrypts the parameters marked secured. Everything is Base64 without line
 * breaks.
 */
public class Encryption {
	private static Encryption instance = null;
	/**
	 * Null until the first wrap or encrypt. Decrypting before that fails with
	 * IllegalStateException.
	 */
	private SecretKey sessionKey;
	private PublicKey serverKey;

	private Encryption() {
	}

	public static synchronized Encryption sharedInstance() {
		if (instance == null) {
			instance = new Encryption();
		}
		return instance;
	}

	/**
	 * Creates a new session key (one per communication reset) and returns it
	 * encrypted with the server's public key (RSA/ECB/PKCS1Padding), Base64.
	 */
	public synchronized String encryptedAESKeyWithPublicKey() {
		try {
			// Each call replaces the key. Values encrypted before the call cannot be decrypted by
			// this instance afterwards.
			sessionKey = newSessionKey();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getServerKey());
			return Base64.encodeToString(cipher.doFinal(sessionKey.getEncoded()), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("Could not wrap the session key", e);
		}
	}

	/**
	 * AES/ECB/PKCS5Padding with the session key, Base64.
	 */
	public synchronized String encrypt(String value) {
		try {
			// If no key was wrapped yet, one is created here.
			if (sessionKey == null) {
				sessionKey = newSessionKey();
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sessionKey);
			// PKCS5 pads to 16-byte blocks. A 5-byte value becomes 16 bytes (24 Base64
			// characters), and a 16-byte value becomes 32 bytes (44 characters).
			return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("Could not encrypt", e);
		}
	}

	/**
	 * Decrypts a value the server encrypted with the session key.
	 */
	public synchronized String decrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sessionKey);
			return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException("Could not decrypt", e);
		}
	}

	private static SecretKey newSessionKey() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// A 128-bit key is 16 raw bytes, which is what the RSA step wraps.
		generator.init(128);
		return generator.generateKey();
	}

	private PublicKey getServerKey() throws Exception {
		// Read and parsed once, then cached for every later wrap.
		if (serverKey == null) {
			InputStream in = MrXApplication.getInstance().getResources()
					.openRawResource(R.raw.server_public_key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The resource holds Base64 of an X.509 public key. trim drops a trailing newline, and
			// DEFAULT also accepts line breaks inside the text.
			byte[] encoded = Base64.decode(out.toString("US-ASCII").trim(), Base64.DEFAULT);
			serverKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		}
		return serverKey;
	}
}
