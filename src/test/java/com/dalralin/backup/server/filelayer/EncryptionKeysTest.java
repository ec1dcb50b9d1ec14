/*
 * Builds an encrypted set's key files in a temporary folder. It checks that
 * EncryptionKeyWriter.deriveKey gives back the set key with the right passphrase and throws
 * CryptoException with a wrong one. The set key is stored wrapped with a new agent public key, and
 * the agent's private key is stored encrypted under the passphrase. deriveKey therefore has to
 * open both layers to return the key.
 */
package com.dalralin.backup.server.filelayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.encryption.EncryptionKeyWriter;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.CryptoKeyUtil;
import com.dalralin.util.crypto.KeyBlock;

import java.security.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionKeysTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes a safe's keys as EncryptionInitTask does with what the agent sent: its key pair and the set key. */
	private Set initialisedSet(KeyBlock setKey, String passphrase) throws Exception {
		Volume volume = new Volume(null, "volume");
		// The set sits on a host in a volume, and its storage disk is the temporary folder, so the
		// key files land there.
		Set set = new Set(new Host(volume, "host", 0, null), 1, 0, 0, 0);
		set.setStorageDisk(new StorageDisk(folder.getRoot().getPath()));
		// A new 1024-bit key pair for each set.
		KeyPair agentKeys = CryptoKeyUtil.generateKeyPair(1024);
		EncryptionKeyWriter keyWriter = new EncryptionKeyWriter(set);
		// The set key, encrypted with the agent's public key, is written and finished before the
		// initializer runs.
		keyWriter.writeKey(setKey.encrypt(agentKeys.getPublic()));
		keyWriter.finish();
		EncryptionSetInitializer initer = new EncryptionSetInitializer(set);
		// The agent's private key is stored encrypted under the passphrase; complete ends the
		// set's initialisation.
		initer.setKey(CryptoKeyUtil.encryptPrivateKey(agentKeys.getPrivate(), passphrase.toCharArray()));
		initer.complete();
		return set;
	}

	@Test
	public void thePassphraseOpensTheSetKey() throws Exception {
		// A set key of mode 1; deriveKey has to return the same mode and the same key bytes.
		KeyBlock setKey = new KeyBlock(1, 48);
		Set set = initialisedSet(setKey, "secret");
		CryptoKey key = EncryptionKeyWriter.deriveKey(set, "secret".toCharArray());
		assertEquals(1, key.getMode());
		assertArrayEquals(setKey.getKey(), key.getKey());
	}

	@Test
	public void aWrongPassphraseIsRefused() throws Exception {
		Set set = initialisedSet(new KeyBlock(1, 48), "secret");
		try {
			// A wrong passphrase is refused with CryptoException rather than yielding a wrong key.
			EncryptionKeyWriter.deriveKey(set, "guess".toCharArray());
			fail();
		} catch (CryptoException e) {
		}
	}
}
