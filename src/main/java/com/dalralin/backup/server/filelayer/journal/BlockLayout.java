/*
 * Derives data-page geometry from the page size and the block size, using Layout to reject size
 * pairs it cannot segment.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.util.InvalidArgumentException;

import java.util.HashMap;
import java.util.Map;

/**
 * The page geometry of a data page file: a page holds records of one segment size (see Layout), after the
 * page header and an 8-byte index entry per record.
 */
public class BlockLayout {

	/** Records of the smallest size (the block size) that a page holds. */
	public static int computeBlockCapacity(int dataPageSize, int blockSize) throws InvalidArgumentException {
		// Called only for its check: it throws on a bad size pair, and the returned array is
		// discarded.
		Layout.getSegmentArray(blockSize, dataPageSize);
		// Example: page 65536 and block 4096 give 16 records.
		return dataPageSize / blockSize;
	}

	public static int computePageCapacity(int dataPageSize, int blockSize) throws InvalidArgumentException {
		return computeBlockCapacity(dataPageSize, blockSize);
	}

	/** Bytes of one page in the file: header and index for the most records, then the record data. */
	public static int computePageSize(int dataPageSize, int blockSize) throws InvalidArgumentException {
		return IndexedFileLayer.fileSize(computeBlockCapacity(dataPageSize, blockSize)) + dataPageSize;
	}

	/** Maps each page type (a record size) to the number of records of that size that a page holds. */
	public static Map createPageTypeMap(int dataPageSize, int blockSize) throws InvalidArgumentException {
		int[] sizes = Layout.getSegmentArray(blockSize, dataPageSize);
		Map types = new HashMap();
		for (int i = 0; i < sizes.length; i++) {
			// Example: page 16384 and block 4096 give {4096:4, 8192:2, 16384:1}.
			types.put(Integer.valueOf(sizes[i]), Integer.valueOf(dataPageSize / sizes[i]));
		}
		return types;
	}
}
