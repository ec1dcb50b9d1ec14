/*
 * Writes the safe's encrypted key to a set.key file in the set's directory, and later reads it
 * back to rebuild the key. writeKey may be called several times, and finish then flushes the bytes
 * to disk and closes the file. createKeyBlock and deriveKey decrypt the stored bytes with the
 * private key derived from the passphrase.
 */
package com.dalralin.backup.server.filelayer.encryption;

import com.dalralin.backup.server.filelayer.EncryptionSetInitializer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.KeyBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps the key that an encrypted disk safe's blocks are encrypted with, as the agent sent it: encrypted with the
 * public key of the safe's key pair (see EncryptionSetInitializer). The key is read back with the passphrase.
 */
public class EncryptionKeyWriter {
	public static final String SET_KEY_FILE_NAME = "set.key";

	private final File file;
	private FileOutputStream out;

	public EncryptionKeyWriter(Set set) throws FileLayerException {
		// Resolves the path at construction, creating the set directory if it is missing, so a
		// directory failure appears here and not on the first write.
		this.file = getSetKeyFile(set, true);
	}

	public void writeKey(byte[] encryptedKey) throws IOException {
		// Opens the file on the first write, which truncates any earlier key. Later calls append
		// to the same stream.
		if (out == null)
			out = new FileOutputStream(file);
		out.write(encryptedKey);
	}

	public void finish() throws IOException {
		if (out == null)
			throw new IOException("No key written to " + file);
		try {
			// Forces the bytes to the device before closing. Clearing the stream afterwards means
			// a later writeKey starts a new file.
			out.getFD().sync();
		} finally {
			out.close();
			out = null;
		}
	}

	/** The safe's key block, decrypted with the private key that the passphrase opens. */
	public static KeyBlock createKeyBlock(Set set, char[] passphrase) throws FileLayerException, IOException, CryptoException {
		// Reads the whole file without creating the directory, so a safe that never stored a key
		// fails here.
		byte[] encrypted = Files.readAllBytes(getSetKeyFile(set, false).toPath());
		return new KeyBlock(EncryptionSetInitializer.deriveKeys(set, passphrase).getPrivate(), encrypted, 0, encrypted.length);
	}

	public static CryptoKey deriveKey(Set set, char[] passphrase) throws FileLayerException, IOException, CryptoException {
		KeyBlock block = createKeyBlock(set, passphrase);
		// Keeps only the mode and key from the decrypted block.
		return new CryptoKey(block.getMode(), block.getKey());
	}

	private static File getSetKeyFile(Set set, boolean tryCreate) throws FileLayerException {
		return new File(PartitionFileLayer.getSetDirectory(set.getHost(), set, set.getStorageDisk(), tryCreate),
				SET_KEY_FILE_NAME);
	}
}
