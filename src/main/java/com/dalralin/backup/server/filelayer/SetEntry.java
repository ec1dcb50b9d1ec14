/*
 * Adds a used size to an offset key, but ordering and equality stay those of OffsetKey, so entries
 * with one offset and different sizes are equal. toString shows offset 12 with size 4096 as
 * 12:4096.
 */
package com.dalralin.backup.server.filelayer;

/**
 * A sorted-set entry of a page tree: a page (its offset) and the size that is used in it.
 */
public class SetEntry extends OffsetKey {
	protected int size;

	public SetEntry(long offset) {
		this(offset, 0);
	}

	public SetEntry(long offset, int size) {
		super(offset);
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	@Override
	public String toString() {
		return offset + ":" + size;
	}
}
