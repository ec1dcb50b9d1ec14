/*
 * Decodes a fixed 116-byte file header from a byte array into typed fields, using an injected
 * ByteReader for every numeric read. setReader must be called before parseHeader. parseHeader
 * checks the length first. It may toggle the reader's flag before reading any field, then decodes
 * the fields at fixed offsets and validates the tag text and the type value. Any validation or
 * charset failure reaches the caller as one FsException that carries the original exception as its
 * cause. The remaining methods are plain accessors over the decoded values.
 */
package com.dalralin.backup.server.fs.records;

import com.dalralin.backup.server.fs.ByteReader;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsRecord;
import com.dalralin.backup.server.fs.blocks.TreeContext;
import com.dalralin.backup.server.web.screens.ScreenCounters;

public class FileHeader implements FsRecord {
	protected long fileId;
	protected long parentId;
	protected long createdTime;
	protected long modifiedTime;
	protected long accessedTime;
	protected long changedTime;
	
	protected long dataSize;
	protected long allocatedSize;
	protected long blockCount;
	protected long linkCount;
	protected long inodeNumber;
	
	protected int ownerUid;
	protected int ownerGid;
	protected int mode;
	protected int flags;
	/**
	 * Holds 12 raw bytes copied from offset 52; parseHeader accepts the record only when their
	 * text begins with one of three prefixes.
	 */
	protected byte typeTag[];
	
	protected long position;
	protected int reserved;
	protected int attributes;
	protected int type;
	protected int subType;
	
	protected long checksum;
	protected long extra;
	/**
	 * digestA covers offsets 84 to 99 and digestB covers 100 to 115, so digestB ends on the last
	 * byte covered by the 116-byte length check.
	 */
	protected byte digestA[];
	protected byte digestB[];
	
	/**
	 * parseHeader uses this for all numeric reads and may toggle its flag, so a reader shared
	 * between headers carries that toggled state into later parses.
	 */
	private ByteReader reader;
	private TreeContext context;
	
	public void setReader(ByteReader reader) {
		this.reader = reader;
	}
	
	public ByteReader getReader() {
		return reader;
	}

	public TreeContext getContext() {
		return context;
	}

	public void setContext(TreeContext context) {
		this.context = context;
	}

	@Override
	public int getTypeCode() {
		return 204;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public long getAccessedTime() {
		return accessedTime;
	}

	public void setAccessedTime(long accessedTime) {
		this.accessedTime = accessedTime;
	}

	public long getChangedTime() {
		return changedTime;
	}

	public void setChangedTime(long changedTime) {
		this.changedTime = changedTime;
	}

	public long getDataSize() {
		return dataSize;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public long getAllocatedSize() {
		return allocatedSize;
	}

	public void setAllocatedSize(long allocatedSize) {
		this.allocatedSize = allocatedSize;
	}

	public long getBlockCount() {
		return blockCount;
	}

	public void setBlockCount(long blockCount) {
		this.blockCount = blockCount;
	}

	public long getInodeNumber() {
		return linkCount;
	}

	public void setInodeNumber(long inodeNumber) {
		this.linkCount = inodeNumber;
	}

	public long getLinkCount() {
		return inodeNumber;
	}

	public void setLinkCount(long linkCount) {
		this.inodeNumber = linkCount;
	}

	public int getOwnerUid() {
		return ownerUid;
	}

	public void setOwnerUid(int ownerUid) {
		this.ownerUid = ownerUid;
	}

	public int getOwnerGid() {
		return ownerGid;
	}

	public void setOwnerGid(int ownerGid) {
		this.ownerGid = ownerGid;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public byte[] getTypeTag() {
		return typeTag;
	}

	public void setTypeTag(byte[] typeTag) {
		this.typeTag = typeTag;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public int getReserved() {
		return reserved;
	}

	public void setReserved(int reserved) {
		this.reserved = reserved;
	}

	public int getAttributes() {
		return attributes;
	}

	public void setAttributes(int attributes) {
		this.attributes = attributes;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public long getChecksum() {
		return checksum;
	}

	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}

	public long getExtra() {
		return extra;
	}

	public void setExtra(long extra) {
		this.extra = extra;
	}

	public byte[] getDigestA() {
		return digestA;
	}

	public void setDigestA(byte[] digestA) {
		this.digestA = digestA;
	}

	public byte[] getDigestB() {
		return digestB;
	}

	public void setDigestB(byte[] digestB) {
		this.digestB = digestB;
	}

	@Override
	public void parseHeader(byte[] bytes, int pos) throws FsException {
		int bRunning = Settings.flag;
		// The last byte read is pos + 115, so for pos = 10 the array needs at least 126 bytes;
		// checking first keeps the later reads and copies inside the array.
		if (bytes.length < pos + 116) {
			throw new FsException(strings[6]);
		}

		// an out-of-range type field flips the reader's flag before decoding
		if (this.reader.readUnsignedShort(bytes, pos + 72) > 255) {
			reader.setFlag(! reader.isFlag());
		}

		// Offsets 0 through 40 are eleven consecutive 4-byte values, each stored in a long field.
		setFileId(reader.readUnsignedInt(bytes, pos + 0));
		setParentId(this.reader.readUnsignedInt(bytes, pos + 4));
		setCreatedTime(reader.readUnsignedInt(bytes, pos + 8));
		setModifiedTime(reader.readUnsignedInt(bytes, pos + 12));
		setAccessedTime(reader.readUnsignedInt(bytes, pos + 16));
		setChangedTime(reader.readUnsignedInt(bytes, pos + 20));

		setDataSize(reader.readUnsignedInt(bytes, pos + 24));
		setAllocatedSize(reader.readUnsignedInt(bytes, pos + 28));
		setBlockCount(reader.readUnsignedInt(bytes, pos + 32));
		setInodeNumber(reader.readUnsignedInt(bytes, pos + 36));
		setLinkCount(reader.readUnsignedInt(bytes, pos + 40));

		// Offsets 44 through 50 are four consecutive 2-byte values stored in int fields.
		setOwnerUid(reader.readUnsignedShort(bytes, pos + 44));
		setOwnerGid(reader.readUnsignedShort(bytes, pos + 46));
		setMode(reader.readUnsignedShort(bytes, pos + 48));
		setFlags(reader.readUnsignedShort(bytes, pos + 50));

		// A new array is made on each parse, so an array handed out earlier by getTypeTag keeps
		// its old contents.
		typeTag = new byte[12];
		System.arraycopy(bytes, pos + 52, typeTag, 0, 12);

		setPosition(reader.readUnsignedInt(bytes, pos + 64));
		setReserved(reader.readUnsignedShort(bytes, pos + 68));
		setAttributes(reader.readUnsignedShort(bytes, pos + 70));
		setType(reader.readUnsignedShort(bytes, pos + 72));
		setSubType(reader.readUnsignedShort(bytes, pos + 74));

		setChecksum(reader.readUnsignedInt(bytes, pos + 76));
		setExtra(reader.readUnsignedInt(bytes, pos + 80));

		digestA = new byte[16];
		System.arraycopy(bytes, pos + 84, digestA, 0, 16);

		digestB = new byte[16];
		System.arraycopy(bytes, pos + 100, digestB, 0, 16);

		// All fields are already assigned here, so a header that fails validation still holds the
		// newly decoded values. Both inner FsExceptions and any charset error fall into the catch
		// below.
		try {
			String tag = new String(typeTag, strings[7]);
			if (!tag.startsWith(strings[3]) &&
					!tag.startsWith(strings[2]) &&
					!tag.startsWith(strings[4])) {
				throw new FsException(strings[1] + tag);
			}
			// Only type values 0, 1 and 2 pass.
			if (type > 2 || type < 0) {
				throw new FsException(strings[0] + type);
			}
		} catch (Exception e) {
			FsException ex = new FsException(strings[5]);
			ex.initCause(e);
			throw ex;
		}

		// bRunning was sampled from Settings.flag at entry, so the counter changes only when that
		// flag was non-zero at the start of this call.
		if (bRunning != 0) {
			ScreenCounters.ScreenCounter.count++;
		}
	}

	/**
	 * Indexed 0 to 7 by parseHeader for exception messages, the three tag prefixes (indexes 2 to
	 * 4) and the charset name (index 7).
	 */
	private static final String[] strings;
	// strings are stored XOR-encoded and decoded once at class load
	static {
		String encoded[] = new String[]{ "", "", "", "", "", "", "", "" };
		String key[] = new String[encoded.length];

		// The XOR key repeats every five characters, so the sixth character of a string uses the
		// same key value as the first.
		for (int cur = 0; cur < encoded.length; cur++) {
			char ch[] = encoded[cur].toCharArray();
			int i = 0;
			while (i < ch.length) {
				ch[i] ^= (new int[]{10, 21, 98, 74, 17})[i % 5];
				i++;
			}
			key[cur] = new String(ch).intern();
		}

		strings = key;
	}
}
