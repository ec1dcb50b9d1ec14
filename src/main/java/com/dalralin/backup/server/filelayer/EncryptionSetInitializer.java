/*
 * Writing is a sequence of calls: the constructor resolves the key pair file in the set's
 * directory with tryCreate true, setKey supplies the bytes, and complete stores them unchanged.
 * Reading needs no instance: deriveKeys resolves the same path with tryCreate false and hands the
 * file's bytes and the passphrase to CryptoKeyUtil.decryptKeyPair.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;

/**
 * Keeps the key pair of an encrypted disk safe in the safe's directory, its private key encrypted with the
 * passphrase (CryptoKeyUtil.encryptPrivateKey). The key pair is read back only with the passphrase.
 */
public class EncryptionSetInitializer {
	public static final String KEY_PAIR_FILE_NAME = "set.keypair";

	private final File file;
	/**
	 * Stays null until setKey is called.
	 */
	private byte[] encryptedKeyPair;

	public EncryptionSetInitializer(Set set) throws FileLayerException {
		this.file = getKeyPairFile(set, true);
	}

	public void setKey(byte[] encryptedKeyPair) {
		this.encryptedKeyPair = encryptedKeyPair;
	}

	/** Writes the key pair; a file left from an earlier passphrase is replaced only once the new one is whole. */
	public void complete() throws IOException {
		if (encryptedKeyPair == null)
			throw new IOException("No key pair to write to " + file);
		File temp = new File(file.getPath() + ".new");
		FileOutputStream out = new FileOutputStream(temp);
		try {
			out.write(encryptedKeyPair);
			// The bytes are forced to the device before the rename, so the renamed file already
			// holds all of them on disk.
			out.getFD().sync();
		} finally {
			out.close();
		}
		// When renameTo will not replace the existing file, the old file is deleted and the rename
		// is tried once more; if either step fails, IOException is thrown and the new bytes remain
		// in the .new file.
		if (!temp.renameTo(file) && !(file.delete() && temp.renameTo(file)))
			throw new IOException("Cannot replace " + file);
	}

	/** The disk safe's key pair; a wrong passphrase is refused with a CryptoException. */
	public static KeyPair deriveKeys(Set set, char[] passphrase) throws FileLayerException, IOException, CryptoException {
		// A missing key pair file surfaces as NoSuchFileException from Files.readAllBytes.
		return CryptoKeyUtil.decryptKeyPair(Files.readAllBytes(getKeyPairFile(set, false).toPath()), passphrase);
	}

	static File getKeyPairFile(Set set, boolean tryCreate) throws FileLayerException {
		return new File(PartitionFileLayer.getSetDirectory(set.getHost(), set, set.getStorageDisk(), tryCreate),
				KEY_PAIR_FILE_NAME);
	}
}
