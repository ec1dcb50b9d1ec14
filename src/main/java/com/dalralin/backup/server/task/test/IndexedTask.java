/*
 * One pass over the image records, for each block, how many blocks before it are in use. The bit
 * vector is then written to a temporary file, read back, and its rank is compared with that count
 * for each block. A mismatch throws, and the temporary file is deleted on every path.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitvector.RankedBitVector;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Builds the block index of an image and checks it: height blocks of width bytes, from byte offset on,
 * are marked in a ranked bit vector when they hold any non-zero byte; the vector is written to a file,
 * read back, and the rank of every block (its place among the stored blocks) is checked.
 */
public class IndexedTask extends TestTask {
	private final int offset;
	private final int height;
	private final int width;
	private final File image;

	public IndexedTask(int offset, int height, int width, File dir, String name) {
		this.offset = offset;
		this.height = height;
		this.width = width;
		this.image = new File(dir, name);
	}

	@Override
	public void run() throws ServerException {
		if (offset < 0 || height <= 0 || width <= 0) {
			throw new FileLayerException("Offset, height and width must be positive");
		}
		BackingFile input = openFile(image, false);
		BackingFile indexFile = null;
		File index = null;
		try {
			// One bit per block, rounded up: height 10 gives 2 bytes, and block 9 is bit 1 of byte
			// 1.
			byte[] bitmap = new byte[(height + 7) / 8];
			int[] ranks = new int[height];
			int used = 0;
			ByteBuffer block = ByteBuffer.allocate(width);
			for (int i = 0; i < height; i++) {
				// Set before block i is tested, so ranks holds the count of used blocks strictly
				// before i: use pattern 1, 0, 1 gives ranks 0, 1, 1.
				ranks[i] = used;
				// Only the bytes actually read are tested, so a short block at the end of the
				// image counts as used only if one of its bytes is non-zero; a read returning zero
				// or less marks nothing.
				int count = input.read(block, offset + (long) i * width);
				for (int j = 0; j < count; j++) {
					if (block.get(j) != 0) {
						bitmap[i / 8] |= (byte) (1 << (i % 8));
						used++;
						// One non-zero byte is enough; break ends the scan, so used never counts a
						// block twice.
						break;
					}
				}
			}
			RankedBitVector vector = new RankedBitVector(height);
			vector.setBytes(bitmap, bitmap.length);
			index = File.createTempFile(image.getName(), null);
			indexFile = openFile(index, true);
			vector.writeTo(indexFile, 0L);
			RankedBitVector stored = new RankedBitVector(indexFile, 0L);
			for (int i = 0; i < height; i++) {
				if (stored.rank(i) != ranks[i]) {
					throw new FileLayerException("Rank of block " + i + " is " + stored.rank(i) + ", expected " + ranks[i]);
				}
			}
			System.out.println(used + " of " + height + " blocks in use; index of " + vector.getStoredSize() + " bytes checked");
		} catch (IOException e) {
			throw new FileLayerException("Cannot index " + image, e);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		} finally {
			close(input);
			close(indexFile);
			if (index != null) {
				index.delete();
			}
		}
	}
}
