package com.dalralin.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoKeyUtilTest {
	private static KeyPair pair;

	@BeforeClass
	public static void makePair() throws Exception {
		pair = CryptoKeyUtil.generateKeyPair(1024);
	}

	@Test
	public void keyPairEncodedAndReadBack() throws Exception {
		String privatePem = CryptoKeyUtil.encodePrivateKey(pair.getPrivate());
		assertTrue(privatePem.startsWith("-----BEGIN PRIVATE KEY-----"));
		KeyPair read = CryptoKeyUtil.decodeKeyPair(privatePem);
		assertEquals(pair.getPrivate(), read.getPrivate());
		assertEquals(pair.getPublic(), read.getPublic());
		assertEquals(pair.getPublic(), CryptoKeyUtil.decodePublicKey(CryptoKeyUtil.encodePublicKey(pair.getPublic())));
	}

	@Test
	public void malformedKeyTextRefused() {
		String[] texts = { "", "-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----\n",
				CryptoKeyUtil.encodePublicKey(pair.getPublic()).replace("PUBLIC", "PRIVATE") };
		for (int i = 0; i < texts.length; i++) {
			try {
				if (i == 2) {
					CryptoKeyUtil.decodeKeyPair(texts[i]);
				} else {
					CryptoKeyUtil.decodePublicKey(texts[i]);
				}
				fail("accepted " + texts[i]);
			} catch (CryptoException expected) {
			}
		}
	}

	@Test
	public void keyBlockSentUnderPublicKeyMatchesAndKeysTheCipher() throws Exception {
		KeyBlock local = new KeyBlock(1, 64);
		byte[] sent = local.encrypt(pair.getPublic());
		KeyBlock received = new KeyBlock(pair.getPrivate(), sent, 0, sent.length);
		assertTrue(local.matches(received));
		assertFalse(local.matches(new KeyBlock(1, 64)));

		byte[] data = "block of data".getBytes();
		Cipher encrypt = CryptoKeyUtil.createCipher(local, true);
		byte[] crypted = encrypt.doFinal(data);
		assertTrue(crypted.length <= data.length + CryptoKeyUtil.getBlockOverhead(1));
		assertArrayEquals(data, CryptoKeyUtil.createCipher(received, false).doFinal(crypted));
	}

	@Test(expected = CryptoException.class)
	public void keyBlockUnderAnotherKeyRefused() throws Exception {
		byte[] sent = new KeyBlock(1, 32).encrypt(CryptoKeyUtil.generateKeyPair(1024).getPublic());
		new KeyBlock(pair.getPrivate(), sent, 0, sent.length);
	}

	@Test(expected = CryptoException.class)
	public void noCipherForPlainMode() throws Exception {
		CryptoKeyUtil.createCipher(new KeyBlock(0, 32), true);
	}
}
