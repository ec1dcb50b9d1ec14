/*
 * Builds the doubling segment sizes of a page and their start offsets. The remaining methods are
 * aliases that take the arguments as page size, then block size.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.util.InvalidArgumentException;

import java.util.Map;
import java.util.TreeMap;

/**
 * The segment layout of a data page: segment sizes double from the smallest (the block size) up to the
 * largest (the page size), and the segments lie one after the other from offset 0.
 */
public class Layout {

	/** The segment sizes first, 2*first, 4*first ... up to last, ascending. */
	public static int[] getSegmentArray(int first, int last) throws InvalidArgumentException {
		if (first <= 0 || last < first) {
			throw new InvalidArgumentException("Bad segment range " + first + " to " + last);
		}
		int count = 0;
		// A long counter keeps the doubling from overflowing int when last is near
		// Integer.MAX_VALUE. Example: first 4096 and last 16384 count 4096, 8192 and 16384, giving
		// 3.
		for (long size = first; size <= last; size <<= 1) {
			count++;
		}
		int[] segments = new int[count];
		for (int i = 0; i < count; i++) {
			segments[i] = first << i;
		}
		return segments;
	}

	/** Maps each segment size to its offset, the sum of the sizes before it. */
	public static Map<Integer, Integer> getSegmentMap(int first, int last, int[] segments) throws InvalidArgumentException {
		Map<Integer, Integer> offsets = new TreeMap<Integer, Integer>();
		int offset = 0;
		for (int i = 0; i < segments.length; i++) {
			// Sizes must ascend strictly and stay within first..last; doubling is not checked
			// here.
			if (segments[i] < first || segments[i] > last || (i > 0 && segments[i] <= segments[i - 1])) {
				throw new InvalidArgumentException("Segment " + segments[i] + " out of order or outside " + first + " to " + last);
			}
			offsets.put(Integer.valueOf(segments[i]), Integer.valueOf(offset));
			// Example: segments 4096, 8192 and 16384 map to offsets 0, 4096 and 12288.
			offset += segments[i];
		}
		return offsets;
	}

	public static int[] computeDimensions(int pageSize, int blockSize) throws InvalidArgumentException {
		return getSegmentArray(blockSize, pageSize);
	}

	public static Map<Integer, Integer> buildOffsets(int pageSize, int blockSize, int[] dimensions) throws InvalidArgumentException {
		return getSegmentMap(blockSize, pageSize, dimensions);
	}

	public static int[] computeSetIds(int pageSize, int blockSize) throws InvalidArgumentException {
		return getSegmentArray(blockSize, pageSize);
	}

	public static int computeEntrySize(int pageSize, int blockSize) throws InvalidArgumentException {
		// This is always the block size itself, since the first segment equals first.
		return getSegmentArray(blockSize, pageSize)[0];
	}
}
