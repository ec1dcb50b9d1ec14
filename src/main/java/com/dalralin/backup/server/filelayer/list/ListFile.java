/*
 * Holds one entry of a backup listing (its type, inode number, times, owner, mode, size and name)
 * and turns it into a binary record and back. copyFromInode fills an entry from filesystem stat
 * data. write serialises the entry through a BufferedFileWriter and records the offset where the
 * record starts. read and readListFile rebuild an entry from an InodeReader. They take the type as
 * a parameter and begin at the flags byte, so the caller consumes the magic and type fields that
 * write puts in front. A flags byte in each record sets the width of the length fields, so write
 * and readListFile must agree on its bit layout.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.InodeReader;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.fs.FsEntryType;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;

public class ListFile
{
  /**
   * Shared by all instances; every debug message is built only after isDebugEnabled, so string
   * concatenation costs nothing when debug logging is off.
   */
  private static Logger logger = Logger.getLogger(ListFile.class.getName());

  /**
   * Written as an unsigned short at the start of every record by write, and compared by
   * checkMagicNumber.
   */
  public static final int LIST_FILE_MAGIC = 60646;
  /**
   * Equals 2^32 - 1, the largest value an unsigned 32-bit field can hold.
   */
  public static final long CORRUPTED_FILE_OFFSET = 4294967295L;

  /**
   * Byte widths of the variable-size length fields; readListFile picks the default or the long
   * width for each record from its flags byte, using the same values as literals.
   */
  protected static final int DEFAULT_NAME_LENGTH_BYTES = 1;
  protected static final int DEFAULT_SYM_LINK_DEST_LENGTH_BYTES = 2;
  protected static final int DEFAULT_INODE_COUNT_BYTES = 2;

  protected static final int LONG_NAME_LENGTH_BYTES = 2;
  protected static final int LONG_SYM_LINK_DEST_LENGTH_BYTES = 4;
  protected static final int MEDIUM_INODE_COUNT_BYTES = 4;
  protected static final int LONG_INODE_COUNT_BYTES = 8;

  /**
   * Byte offset where this record starts; copyFromInode sets it to -1 and write replaces it with
   * the writer's offset.
   */
  protected long fileLocatedAtOffset;
  /**
   * Type code; the is* methods compare it against 32768, 16384, 40960, 24576, 8192, 4096 and
   * 49152, and -1 after reset matches none of them.
   */
  protected int type;
  protected int nameLengthBytes;
  protected int symLinkDestLengthBytes;
  protected int inodeCountBytes;

  protected long inodeNumber;

  /**
   * Kept in seconds; getRealAccessTime and getRealModifiedTime multiply by 1000 to get the
   * milliseconds that java.util.Date expects.
   */
  protected long accessTime;
  protected long modifiedTime;

  /**
   * Read as unsigned 32-bit values and held in longs, so values above 2^31 - 1 stay positive.
   */
  protected long userID;
  protected long groupID;
  protected long mode;

  protected long size;

  protected String name;

  /**
   * Indexed by fixed positions throughout the class, so each index must stay in step with its
   * place in the encoded array.
   */
  private static final String[] strings;

  // Message texts are kept XOR-encoded and decoded once at class load.
  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", ""
    };
    // Filled in a local array and assigned once at the end, so the final field is set only after
    // every entry is decoded.
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    strings = decoded;
  }

  /**
   * XORs each character with a key picked by its position modulo 5, so position 7 uses the third
   * key, 11; applying the same XOR again restores the input, and the result is interned.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 28;
          break;
        case 1:
          key = 33;
          break;
        case 2:
          key = 11;
          break;
        case 3:
          key = 43;
          break;
        default:
          key = 111;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public ListFile()
  {
    // Starts every field at its unset value: -1, or null for the name.
    reset();
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append(FsEntryType.formatMode((int)this.mode));

    sb.append(strings[11]);
    sb.append(this.userID);
    sb.append(" ");
    sb.append(this.groupID);
    sb.append("\t");
    sb.append(this.size);
    sb.append("\t");
    sb.append(new Date(getRealModifiedTime()).toString());
    sb.append("\t");
    sb.append(this.name);

    return sb.toString();
  }

  /**
   * Same layout as toString, but dir goes directly before the name with no separator added, so the
   * caller must supply any trailing separator; a null dir gives exactly the toString output.
   */
  public String toStringWithFullPath(String dir) {
    StringBuffer sb = new StringBuffer();

    sb.append(FsEntryType.formatMode((int)this.mode));

    sb.append(strings[11]);
    sb.append(this.userID);
    sb.append(" ");
    sb.append(this.groupID);
    sb.append("\t");
    sb.append(this.size);
    sb.append("\t");
    sb.append(new Date(getRealModifiedTime()).toString());
    sb.append("\t");
    if (dir != null) {
      sb.append(dir);
    }
    sb.append(this.name);

    return sb.toString();
  }

  public String toDebugString()
  {
    // Multi-line dump of every field; the type label uses the same codes as the is* methods, and
    // any other code gets a fallback label.
    StringBuffer sb = new StringBuffer();

    if (this.type == 32768) {
      sb.append(strings[21]);
    } else if (this.type == 16384) {
      sb.append(strings[12]);
    } else if (this.type == 40960) {
      sb.append(strings[17]);
    } else if (this.type == 24576) {
      sb.append(strings[16]);
    } else if (this.type == 8192) {
      sb.append(strings[23]);
    } else if (this.type == 4096) {
      sb.append(strings[18]);
    } else if (this.type == 49152) {
      sb.append(strings[15]);
    } else {
      sb.append(strings[31]);
    }
    sb.append(strings[26]);
    sb.append(this.type);
    sb.append(strings[32]);
    sb.append(this.name);
    sb.append("\n");

    sb.append(strings[22]);
    sb.append(this.nameLengthBytes);
    sb.append(strings[24]);

    sb.append(strings[14]);
    sb.append(this.symLinkDestLengthBytes);
    sb.append(strings[24]);

    sb.append(strings[27]);
    sb.append(this.inodeCountBytes);
    sb.append(strings[24]);

    sb.append(strings[28]);
    sb.append(this.inodeNumber);
    sb.append(strings[24]);

    sb.append(strings[25]);
    sb.append(this.accessTime);
    sb.append(strings[32]);
    sb.append(new Date(this.accessTime).toString());
    sb.append("\n");

    sb.append(strings[30]);
    sb.append(this.modifiedTime);
    sb.append(strings[32]);
    sb.append(new Date(this.modifiedTime).toString());
    sb.append("\n");

    sb.append(strings[19]);
    sb.append(this.userID);
    sb.append(strings[24]);

    sb.append(strings[13]);
    sb.append(this.groupID);
    sb.append(strings[24]);

    sb.append(strings[20]);
    sb.append(this.mode);
    sb.append(strings[32]);
    sb.append(FsEntryType.formatMode((int)this.mode));
    sb.append("\n");

    sb.append(strings[29]);
    sb.append(this.size);
    sb.append(strings[24]);

    return sb.toString();
  }

  public long getAccessTime()
  {
    return this.accessTime;
  }

  public long getRealAccessTime()
  {
    // Converts seconds to milliseconds, for example 1000 becomes 1000000.
    return this.accessTime * 1000L;
  }

  public long getGroupID()
  {
    return this.groupID;
  }

  public long getInodeNumber()
  {
    return this.inodeNumber;
  }

  public long getMode() {
    return this.mode;
  }

  public long getModifiedTime()
  {
    return this.modifiedTime;
  }

  public long getRealModifiedTime()
  {
    return this.modifiedTime * 1000L;
  }

  public String getName() {
    return this.name;
  }

  public long getSize() {
    return this.size;
  }

  public int getType()
  {
    return this.type;
  }

  public boolean isFile()
  {
    // Each type predicate compares against a single code, so at most one of them returns true for
    // an entry.
    if (this.type == 32768) {
      return true;
    }
    return false;
  }

  public boolean isDirectory()
  {
    if (this.type == 16384) {
      return true;
    }
    return false;
  }

  public boolean isSymLink()
  {
    if (this.type == 40960) {
      return true;
    }
    return false;
  }

  public boolean isBlockDev()
  {
    if (this.type == 24576) {
      return true;
    }
    return false;
  }

  public boolean isCharDev() {
    if (this.type == 8192) {
      return true;
    }
    return false;
  }

  public boolean isFIFO() {
    if (this.type == 4096) {
      return true;
    }
    return false;
  }

  public boolean isSocket() {
    if (this.type == 49152) {
      return true;
    }
    return false;
  }

  public long getUserID()
  {
    return this.userID;
  }

  public long getFileOffset()
  {
    return this.fileLocatedAtOffset;
  }

  public void copyFromInode(int type, String filename, FileStat fStat, FsInode inode)
  {
    // reset runs first, so the width fields go back to -1 and nothing from an earlier record
    // survives; the type comes from the caller, not from the stat mode.
    reset();
    this.fileLocatedAtOffset = -1L;
    this.type = type;

    this.inodeNumber = inode.getInodeNumber();
    this.accessTime = fStat.getAccessTime();

    this.modifiedTime = fStat.getModTime();

    this.userID = fStat.getUid();
    this.groupID = fStat.getGid();
    this.mode = fStat.getMode();
    this.size = fStat.getSize();
    this.name = filename;
  }

  protected void reset()
  {
    this.type = -1;
    this.nameLengthBytes = -1;
    this.symLinkDestLengthBytes = -1;
    this.inodeCountBytes = -1;

    this.inodeNumber = -1L;

    this.accessTime = -1L;
    this.modifiedTime = -1L;

    this.userID = -1L;
    this.groupID = -1L;
    this.mode = -1L;

    this.size = -1L;

    // write requires a non-null name, so a reset entry must get a name before it is written.
    this.name = null;
  }

  /** The charset of the names in the list. */
  protected static String nameCharset()
  {
    // readListFile and write use this same table entry as the charset, so names decode correctly
    // only while all three use one index.
    return strings[10];
  }

  protected static void checkMagicNumber(int magic)
    throws FileLayerException
  {
    // Any value other than LIST_FILE_MAGIC throws, with the expected and actual values in the
    // message.
    if (magic != 60646) {
      throw new FileLayerException(strings[34] + new Long(60646L).toString() + strings[33] + new Long(magic).toString() + strings[5]);
    }
  }

  protected static ListFile read(InodeReader ir, long readFromOffset, int type)
    throws FileLayerException
  {
    // A failure inside readListFile propagates, so no partly filled entry is returned.
    ListFile lf = new ListFile();
    lf.readListFile(ir, readFromOffset, type);
    return lf;
  }

  protected void readListFile(InodeReader ir, long readFromOffset, int type)
    throws FileLayerException
  {
    this.type = type;
    this.fileLocatedAtOffset = readFromOffset;
    try {
      // Flags byte: bit 0x1 selects a 2-byte name length, 0x2 a 4-byte symlink length, 0x4 a
      // 4-byte inode count, otherwise 0x8 an 8-byte one, otherwise 2 bytes. For example, 0x05
      // gives a 2-byte name length, a 2-byte symlink length and a 4-byte inode count.
      byte validation = ir.readByte();
      if ((validation & 0x1) == 1)
        this.nameLengthBytes = 2;
      else {
        this.nameLengthBytes = 1;
      }
      if ((validation & 0x2) == 2)
        this.symLinkDestLengthBytes = 4;
      else {
        this.symLinkDestLengthBytes = 2;
      }
      if ((validation & 0x4) == 4)
        this.inodeCountBytes = 4;
      else if ((validation & 0x8) == 8)
        this.inodeCountBytes = 8;
      else {
        this.inodeCountBytes = 2;
      }

      // Fixed fields follow the flags byte: inode 4, two times 8 each, uid, gid and mode 4 each,
      // and size 8, which is 40 bytes in all.
      this.inodeNumber = ir.readUnsignedInt();

      this.accessTime = ir.readLong();
      this.modifiedTime = ir.readLong();

      this.userID = ir.readUnsignedInt();
      this.groupID = ir.readUnsignedInt();
      this.mode = ir.readUnsignedInt();

      this.size = ir.readLong();

      // Offset just before the name length field, kept for the error message.
      long offset = ir.getOffset();

      int filenameSizeInBytes = 0;
      if (this.nameLengthBytes == 1)
        filenameSizeInBytes = ir.readUnsignedByte();
      else {
        filenameSizeInBytes = ir.readUnsignedShort();
      }

      if (logger.isDebugEnabled()) {
        logger.debug(strings[3] + this.inodeNumber + strings[1] + this.size + strings[6] + filenameSizeInBytes + strings[5]);
      }

      if (filenameSizeInBytes < 0)
      {
        throw new FileLayerException(strings[2] + filenameSizeInBytes + strings[9] + offset + strings[4] + this.inodeNumber + strings[1] + this.size + strings[5]);
      }
      // Reads exactly the declared number of bytes: up to 255 with a 1-byte length field, up to
      // 65535 with a 2-byte one.
      this.name = ir.readString(filenameSizeInBytes, strings[10]);

      if (logger.isDebugEnabled()) {
        logger.debug(strings[8] + this.name + strings[5]);
      }
    }
    catch (UtilException e) {
      // Reader errors are wrapped so callers deal with FileLayerException only.
      throw new FileLayerException(strings[0], e);
    } catch (UnsupportedEncodingException e) {
      throw new FileLayerException(strings[7], e);
    }
  }

  protected long write(BufferedFileWriter buff)
    throws FileLayerException
  {
    // The buffer is flushed before the offset is taken; that offset is both stored in the entry
    // and returned.
    buff.flush();
    int validation = 0;
    this.fileLocatedAtOffset = buff.getOffset();
    if (logger.isDebugEnabled()) {
      logger.debug(strings[45] + this.fileLocatedAtOffset + strings[37]);
    }
    try
    {
      // Maps each type code to one bit; an unknown code logs a warning and writes 0, the same byte
      // as a regular file.
      int fileType = 0;
      if (this.type == 32768)
        fileType = 0;
      else if (this.type == 16384)
        fileType = 1;
      else if (this.type == 40960)
        fileType = 2;
      else if (this.type == 24576)
        fileType = 4;
      else if (this.type == 8192)
        fileType = 8;
      else if (this.type == 4096)
        fileType = 16;
      else if (this.type == 49152)
        fileType = 32;
      else {
        logger.warn(strings[43] + this.type + strings[47] + this.inodeNumber + strings[5]);
      }

      if (this.name.length() < 0) {
        throw new FileLayerException(strings[39] + this.name.length() + strings[5]);
      }
      // The width depends on the encoded byte count, not on the character count. For example, 200
      // characters encoded as 2 bytes each make 400 bytes, which exceeds 255 and sets a 2-byte
      // length field and flag bit 0x1.
      if (this.name.getBytes(strings[10]).length > 255)
        this.nameLengthBytes = 2;
      else {
        this.nameLengthBytes = 1;
      }
      if (this.nameLengthBytes == 2) {
        validation |= 1;
      }
      // The symlink and inode-count bits are set only for the matching type, and only if the
      // widths were already set; copyFromInode leaves them at -1, so those bits stay clear.
      if ((this.type == 40960) && (this.symLinkDestLengthBytes == 4)) {
        validation |= 2;
      }
      if (this.type == 16384) {
        if (this.inodeCountBytes == 4)
          validation |= 4;
        else if (this.inodeCountBytes == 8) {
          validation |= 8;
        }
      }
      // Record layout: magic 2 bytes, type 1, flags 1, the 40 fixed bytes, then the length field
      // and the name bytes.
      buff.writeUnsignedShort(LIST_FILE_MAGIC);

      buff.writeByte((byte)fileType);

      buff.writeByte((byte)validation);

      buff.writeUnsignedInt(this.inodeNumber);

      buff.writeLong(this.accessTime);

      buff.writeLong(this.modifiedTime);
      if (logger.isDebugEnabled()) {
        // The stored seconds are multiplied by 1000 only for the log text; the record keeps
        // seconds.
        logger.debug(strings[40] + this.modifiedTime + strings[41] + new Date(this.modifiedTime * 1000L).toString() + strings[37]);
      }

      buff.writeUnsignedInt(this.userID);

      buff.writeUnsignedInt(this.groupID);

      buff.writeUnsignedInt(this.mode);

      buff.writeLong(this.size);

      // Encoded with the same charset that is passed to writeString, so the length written matches
      // the name bytes that follow.
      byte[] filenameBytes = this.name.getBytes(strings[10]);

      if (this.nameLengthBytes == 1) {
        buff.writeUnsignedByte(filenameBytes.length);
      }
      else {
        buff.writeUnsignedShort(filenameBytes.length);
      }
      if (logger.isDebugEnabled()) {
        logger.debug(strings[38] + filenameBytes.length + strings[42] + buff.getOffset() + strings[37]);
      }

      if (logger.isDebugEnabled()) {
        logger.debug(strings[36] + this.name + strings[42] + buff.getOffset() + strings[37]);
      }

      buff.writeString(this.name, strings[10]);

      if (logger.isDebugEnabled()) {
        logger.debug(strings[44] + buff.getOffset() + strings[37]);
      }
    }
    catch (UtilException e) {
      throw new FileLayerException(strings[46], e);
    } catch (UnsupportedEncodingException e) {
      throw new FileLayerException(strings[35], e);
    }

    // Returns the start offset of the record, the same value stored in fileLocatedAtOffset.
    return this.fileLocatedAtOffset;
  }

  public void setFileLocatedAtOffet(long fileLocatedAtOffset)
  {
    this.fileLocatedAtOffset = fileLocatedAtOffset;
  }
}
