/*
 * Makes and converts RSA keys and builds AES ciphers, with every failure surfacing as
 * CryptoException. Keys travel as PEM text through toPem and fromPem, or a private key as a
 * password-encrypted blob through encryptPrivateKey and decryptKeyPair. Both private-key paths end
 * in toKeyPair, which rebuilds the public half. KeyBlock uses the package-private rsa method to
 * seal and open key blocks, and createCipher turns a mode-1 block into an AES cipher. The shared
 * SecureRandom serves keys, salts, IVs and randomInt.
 */
package com.dalralin.util.crypto;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA key pairs and their PEM text, private keys encrypted with a password (PBKDF2 and AES),
 * and the AES ciphers of the block layers and the agent session.
 */
public class CryptoKeyUtil
{
	private static final int DEFAULT_KEY_BITS = 2048;

	private static final String PASSWORD_ALGORITHM = "PBKDF2WithHmacSHA256";

	/**
	 * Written into every encrypted private key, so changing it only affects keys encrypted
	 * afterwards; decryptKeyPair reads the count from the data.
	 */
	private static final int PASSWORD_ITERATIONS = 10000;

	private static final String PUBLIC_LABEL = "PUBLIC KEY";

	private static final String PRIVATE_LABEL = "PRIVATE KEY";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static KeyPair serverKeyPair;

	private CryptoKeyUtil()
	{
	}

	public static KeyPair generateKeyPair() throws CryptoException
	{
		return generateKeyPair(DEFAULT_KEY_BITS);
	}

	public static KeyPair generateKeyPair(int bits) throws CryptoException
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(bits, RANDOM);
			return generator.generateKeyPair();
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Cannot generate a key pair of " + bits + " bits", e);
		}
		catch (IllegalArgumentException e)
		{
			// An unsupported size, such as 100 bits, arrives as InvalidParameterException, a
			// subclass of IllegalArgumentException, which is why this second catch is needed.
			throw new CryptoException("Cannot generate a key pair of " + bits + " bits", e);
		}
	}

	/**
	 * The server's own key pair, made on first use and kept for the life of the process
	 * (the tree names no place where the server stores it between runs).
	 */
	public static synchronized KeyPair getKeyPair() throws CryptoException
	{
		if (serverKeyPair == null)
		{
			serverKeyPair = generateKeyPair();
		}
		return serverKeyPair;
	}

	public static KeyPair loadKeyPair() throws CryptoException
	{
		return getKeyPair();
	}

	/** Reads a data key file written with KeyInfo.encode, using the pair's private key. */
	public static KeyInfo loadKeyInfo(KeyPair keyPair, String path) throws CryptoException
	{
		if (path == null)
		{
			throw new CryptoException("No key file given");
		}
		try
		{
			// Reads the whole file and opens it with one RSA operation, so the file must be a
			// single RSA block, exactly as KeyInfo.encode writes it.
			return new KeyInfo(keyPair.getPrivate(), Files.readAllBytes(new File(path).toPath()));
		}
		catch (IOException e)
		{
			throw new CryptoException("Cannot read the key file " + path, e);
		}
	}

	private static String toPem(String label, byte[] der)
	{
		// Chunked Base64 breaks lines at 76 characters and ends with a line break, which is why
		// the END line starts on a fresh line; the CRLF breaks are turned into plain newlines.
		return "-----BEGIN " + label + "-----\n" + new String(Base64.encodeBase64Chunked(der)).replace("\r\n", "\n") + "-----END "
			+ label + "-----\n";
	}

	private static byte[] fromPem(String label, String pem) throws CryptoException
	{
		if (pem == null)
		{
			throw new CryptoException("No " + label + " text");
		}
		String begin = "-----BEGIN " + label + "-----";
		String end = "-----END " + label + "-----";
		// Only the first BEGIN and first END markers count, and a missing END gives -1, which
		// fails the stop < start test. A text marked "RSA PRIVATE KEY" holds no PRIVATE KEY marker
		// and is refused.
		int start = pem.indexOf(begin);
		int stop = pem.indexOf(end);
		if (start < 0 || stop < start)
		{
			throw new CryptoException("Not a PEM " + label);
		}
		return Base64.decodeBase64(pem.substring(start + begin.length(), stop).trim().getBytes());
	}

	public static String encodePublicKey(PublicKey key)
	{
		// getEncoded of an RSA public key gives the X.509 SubjectPublicKeyInfo form, which
		// decodePublicKey reads back with X509EncodedKeySpec.
		return toPem(PUBLIC_LABEL, key.getEncoded());
	}

	public static String publicKeyToString(PublicKey key) throws CryptoException
	{
		if (key == null)
		{
			throw new CryptoException("No public key");
		}
		return encodePublicKey(key);
	}

	public static PublicKey decodePublicKey(String pem) throws CryptoException
	{
		try
		{
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fromPem(PUBLIC_LABEL, pem)));
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Not an RSA public key", e);
		}
	}

	public static PublicKey createPublicKey(BigInteger modulus, long publicExponent) throws CryptoException
	{
		try
		{
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(publicExponent)));
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Not an RSA public key", e);
		}
	}

	public static RSAPublicKeySpec getRSAPublicKeySpec(PublicKey key) throws CryptoException
	{
		try
		{
			return (RSAPublicKeySpec) KeyFactory.getInstance("RSA").getKeySpec(key, RSAPublicKeySpec.class);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Not an RSA public key", e);
		}
	}

	public static String encodePrivateKey(PrivateKey key) throws CryptoException
	{
		if (key == null)
		{
			throw new CryptoException("No private key");
		}
		return toPem(PRIVATE_LABEL, key.getEncoded());
	}

	private static KeyPair toKeyPair(byte[] pkcs8) throws CryptoException
	{
		try
		{
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			// Only the CRT form carries the public exponent needed to rebuild the public key. This
			// CryptoException is not a GeneralSecurityException, so it passes the catch below
			// unchanged.
			if (!(privateKey instanceof RSAPrivateCrtKey))
			{
				throw new CryptoException("The private key holds no public part");
			}
			RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
			PublicKey publicKey = factory.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
			return new KeyPair(publicKey, privateKey);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Not an RSA private key", e);
		}
	}

	/** The key pair of a PEM private key. */
	public static KeyPair decodeKeyPair(String pem) throws CryptoException
	{
		return toKeyPair(fromPem(PRIVATE_LABEL, pem));
	}

	public static KeyPair parseKeyPair(String pem) throws CryptoException
	{
		return decodeKeyPair(pem);
	}

	/**
	 * The private key (PKCS#8) encrypted with the password: the iteration count (4 bytes), a random salt
	 * and IV (16 bytes each), then the key encrypted with AES-256/CBC under a PBKDF2 (HMAC-SHA256) key.
	 */
	public static byte[] encryptPrivateKey(PrivateKey key, char[] password) throws CryptoException
	{
		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);
		try
		{
			byte[] encrypted = passwordCipher(password, salt, PASSWORD_ITERATIONS, iv, true).doFinal(key.getEncoded());
			// The header is 4 + 16 + 16 = 36 bytes before the ciphertext. ByteBuffer writes the
			// count big-endian, matching the getInt in decryptKeyPair.
			return ByteBuffer.allocate(36 + encrypted.length).putInt(PASSWORD_ITERATIONS).put(salt).put(iv).put(encrypted).array();
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Cannot encrypt the private key", e);
		}
	}

	private static Cipher passwordCipher(char[] password, byte[] salt, int iterations, byte[] iv, boolean encrypt)
		throws GeneralSecurityException
	{
		PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterations, 256);
		try
		{
			byte[] key = SecretKeyFactory.getInstance(PASSWORD_ALGORITHM).generateSecret(keySpec).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher;
		}
		finally
		{
			// Runs whether or not setup fails, so the password held in the spec is cleared either
			// way.
			keySpec.clearPassword();
		}
	}

	public static byte[] wrapKey(PrivateKey key, char[] password) throws CryptoException
	{
		return encryptPrivateKey(key, password);
	}

	/** The key pair of a private key encrypted by encryptPrivateKey; a wrong password is refused. */
	public static KeyPair decryptKeyPair(byte[] encrypted, char[] password) throws CryptoException
	{
		// 52 is the 36-byte header plus one 16-byte AES block, the shortest ciphertext that PKCS5
		// padding can give.
		if (encrypted == null || encrypted.length < 52)
		{
			throw new CryptoException("Not an encrypted private key");
		}
		ByteBuffer buffer = ByteBuffer.wrap(encrypted);
		int iterations = buffer.getInt();
		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		buffer.get(salt).get(iv);
		try
		{
			// Decryption starts at offset 36, past the header. A wrong password usually fails on
			// the padding here; when the padding happens to check out, the garbage bytes fail in
			// toKeyPair with "Not an RSA private key" instead.
			return toKeyPair(passwordCipher(password, salt, iterations, iv, false).doFinal(encrypted, 36, encrypted.length - 36));
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Cannot decrypt the private key (wrong password?)", e);
		}
	}

	/**
	 * Key blocks are sealed and opened with one PKCS#1 v1.5 RSA operation. The input may be at
	 * most the modulus size less 11 bytes when encrypting (245 for a 2048-bit key), and must be
	 * exactly the modulus size when decrypting.
	 */
	static byte[] rsa(Key key, boolean encrypt, byte[] data, int offset, int length) throws CryptoException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data, offset, length);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException(encrypt ? "Cannot encrypt the key block" : "Cannot decrypt the key block", e);
		}
	}

	/**
	 * The cipher of mode 1 (AES/CBC/PKCS5Padding): the key is the first 32, 24 or 16 bytes of the block,
	 * the IV the 16 bytes after it (zeros when the block is shorter).
	 */
	public static Cipher createCipher(KeyBlock key, boolean encrypt) throws CryptoException
	{
		if (key == null || key.getMode() != 1)
		{
			throw new CryptoException("No cipher for " + (key == null ? "no key" : "mode " + key.getMode()));
		}
		byte[] bytes = key.getKey();
		// Worked sizes: 48 bytes give a 32-byte key and a 16-byte IV. 40 bytes give a 32-byte key
		// and an IV of 8 bytes followed by 8 zeros. 20 bytes give a 16-byte key and a 4-byte IV.
		// Bytes beyond the key plus 16 are ignored.
		int keyLength = bytes.length >= 32 ? 32 : bytes.length >= 24 ? 24 : 16;
		if (bytes.length < keyLength)
		{
			throw new CryptoException("Key of " + bytes.length + " bytes is too short");
		}
		byte[] iv = new byte[16];
		System.arraycopy(bytes, keyLength, iv, 0, Math.min(16, bytes.length - keyLength));
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(bytes, keyLength), "AES"),
				new IvParameterSpec(iv));
			return cipher;
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Cannot create the cipher", e);
		}
	}

	/** The most bytes that the cipher of the mode adds to a block. */
	public static int getBlockOverhead(int mode)
	{
		// PKCS5 padding adds 1 to 16 bytes, and the IV is not written into the output, so an
		// n-byte block grows by at most 16 bytes; every other mode counts as adding nothing.
		return mode == 1 ? 16 : 0;
	}

	/** A random int from 0 up to, not including, bound. */
	public static int randomInt(int bound)
	{
		return RANDOM.nextInt(bound);
	}
}
