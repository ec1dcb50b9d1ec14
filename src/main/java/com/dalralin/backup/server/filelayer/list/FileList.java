/*
 * Reads and writes one file-list backing file, which holds a fixed 28-byte header followed by
 * inode records for files, directories and symlinks. A list is started with create(), which needs
 * an empty backing file, writes the header at fixed offsets and then attaches a buffered writer
 * for records. open() always throws. Records go out through writeFile and come back through
 * readFileAtOffset, which routes on the stored type code to ListDirectory, ListSymLink or
 * ListFile. Path lookups start at the root record at offset 28 and walk each directory's child
 * offsets with that directory's own read cursor.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.InodeReader;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class FileList
  extends FileLayer
{
    private static Logger logger = Logger.getLogger(FileList.class.getName());
    public static final String FILE_LIST_SUFFIX;
    private static final long FILE_LIST_MAGIC = 3874286835L;
    private static final long FILE_LIST_VERSION = 131072L;
    private static final long FILE_LIST_HEADER_MAGIC = 3874285288L;
    private static final long LIST_FILES_START_MAGIC = 3974558708L;
    /**
     * This is the value stored at offset 8 and checked on read; it is not the 28-byte length of
     * the header.
     */
    private static final int FILE_LIST_HEADER_SIZE = 14;
    /**
     * Header layout in bytes: 4-byte magics at 0 and 4, a 2-byte header size at 8, a 4-byte
     * version at 10, a 2-byte field at 14, 4-byte set and incremental ids at 16 and 20, and a
     * 4-byte start magic at 24, so records begin at 28.
     */
    protected static final long FILE_LIST_MAGIC_OFFSET = 0L;
    protected static final long FILE_LIST_HEADER_MAGIC_OFFSET = 4L;
    protected static final long FILE_LIST_HEADER_SIZE_OFFSET = 8L;
    protected static final long FILE_LIST_VERSION_OFFSET = 10L;
    private static final long DIRTY_OFFSET = 14L;
    protected static final long SET_ID_OFFSET = 16L;
    protected static final long INCREMENTAL_ID_OFFSET = 20L;
    protected static final long LIST_FILES_START_MAGIC_OFFSET = 24L;
    protected static final long LIST_FILES_START_OFFSET = 28L;
    public static final String CORRUPTED_INODE_OFFSET_MESSAGE;
    /**
     * init() clears the reader and writer to null, and only create() attaches a writer, so record
     * access depends on what has run before.
     */
    private InodeReader reader;
    private BufferedFileWriter writer;
    private int bufSize;
    private long incrementalID;
    /**
     * Only readHeader sets this, and init() does not reset it.
     */
    private long version;
    private static final String[] strings;
    
    static
    {
        CORRUPTED_INODE_OFFSET_MESSAGE = decode("");
        FILE_LIST_SUFFIX = decode("");
        // Messages and log text are looked up by index in this array, so entries must keep their
        // order.
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
        };
    }
    
    // Restores an XOR-masked string constant.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Each char is XORed with a key chosen by its index modulo 5, cycling 34, 12, 99, 55, 91;
        // applying the same masking twice gives back the input.
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 55;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the canonical instance, so equal constants share one String object.
        return new String(chars).intern();
    }
    
    public FileList(BackingFile backingFile)
      throws FileLayerException
    {
        super(backingFile);
        // init() runs after the superclass setup so the list starts closed, with unset ids and a
        // configured buffer size.
        init();
    }
    
    public ListFile readFileAtOffset(long offset)
      throws FileLayerException
    {
        checkOpen();
        if (logger.isDebugEnabled()) {
            logger.debug(strings[22] + offset + strings[13]);
        }
        // Negative offsets are rejected before any seek.
        if (offset < 0L) {
            throw new FileLayerException(strings[23] + offset + strings[13]);
        }
        // The all-ones unsigned 32-bit offset means "no record" and yields null without reading.
        if (offset == 4294967295L)
        {
            return null;
        }
        // Reading moves the reader forward, so the record's start offset is saved and passed to
        // the record readers.
        long savedListOffset = offset;
        this.reader.seek(offset);
        try
        {
            // Every record begins with an unsigned 16-bit magic that ListFile checks before the
            // type byte is read.
            ListFile.checkMagicNumber(this.reader.readUnsignedShort());
            
            byte type = this.reader.readByte();
            // The type byte is turned into a mode value. For example, type 1 gives 16384, which
            // goes to ListDirectory.read together with this list, and type 4 gives 24576, which
            // falls through to a plain ListFile carrying that mode.
            int mode;
            if (type == 0)
            {
                mode = 32768;
            }
            else if (type == 1)
            {
                mode = 16384;
            }
            else if (type == 2)
            {
                mode = 40960;
            }
            else if (type == 4)
            {
                mode = 24576;
            }
            else if (type == 8)
            {
                mode = 8192;
            }
            else if (type == 16)
            {
                mode = 4096;
            }
            else if (type == 32)
            {
                mode = 49152;
            }
            else
            {
                throw new FileLayerException(strings[20] + type + strings[13]);
            }
            if (mode == 16384) {
                return ListDirectory.read(this.reader, savedListOffset, this);
            }
            if (mode == 40960) {
                return ListSymLink.read(this.reader, savedListOffset);
            }
            return ListFile.read(this.reader, savedListOffset, mode);
        }
        catch (UtilException dme)
        {
            // Utility decoding errors are wrapped so callers only see FileLayerException.
            throw new FileLayerException(strings[21], dme);
        }
    }
    
    public ListFile readRoot()
      throws FileLayerException
    {
        // The root record sits right after the 28-byte header.
        return readFileAtOffset(28L);
    }
    
    public long writeFile(ListFile file)
      throws FileLayerException
    {
        checkOpen();
        // Routing on the in-memory type mirrors the read side, and the caller gets whatever the
        // record's own write method returns.
        if (file.type == 16384) {
            return ((ListDirectory)file).write(this.writer);
        }
        if (file.type == 40960) {
            return ((ListSymLink)file).write(this.writer);
        }
        return file.write(this.writer);
    }
    
    public void writeNextInodeOffset(ListDirectory dir, long nextInodeOffset)
      throws FileLayerException
    {
        checkOpen();
        // Uses the writer, so this only works after create().
        dir.writeNextInodeOffset(this.writer, nextInodeOffset);
    }
    
    public long readNextInodeOffset(ListDirectory dir)
      throws FileLayerException
    {
        checkOpen();
        // Each call moves the directory's own cursor to its next child offset.
        return dir.readNextInodeOffset(this.reader);
    }
    
    public void create(long setID, long incrementalID, QuotaTracker quotaTracker)
      throws UtilException, FileLayerException
    {
        checkClosed();
        try
        {
            // Both length and position must be zero, so a list is never created over existing
            // data.
            if ((this.backingFile.length() != 0L) || (this.backingFile.position() != 0L)) {
                throw new FileLayerException(strings[17]);
            }
        }
        catch (IOException ioe)
        {
            throw new FileLayerException(strings[16], ioe);
        }
        // The lock is set before the header is written and is released only by a successful
        // save().
        setLocked(true);
        setId(setID);
        this.incrementalID = incrementalID;
        
        // The header is written straight to fixed offsets before the buffered writer exists, so
        // the writer never carries header bytes.
        writeNewHeader();
        
        this.writer = new BufferedFileWriter(this.backingFile, this.bufSize, quotaTracker);
        setWriting(true);
        // A null tracker is allowed, and the 28 header bytes are charged to it here.
        if (quotaTracker != null) {
            quotaTracker.addBytes(28L);
        }
    }
    
    public void open()
      throws FileLayerException
    {
        // Lists cannot be reopened through this method; it always throws.
        throw new FileLayerException(strings[24]);
    }
    
    public void close()
      throws FileLayerException
    {
        // save() runs before init() because init() drops the writer that still holds buffered
        // bytes.
        save();
        init();
    }
    
    @Override
    public void save()
      throws FileLayerException
    {
        // The writer is flushed before sync so that buffered bytes are in the file when it is
        // synced. If sync throws, the lock stays set.
        if (needsSave())
        {
            this.writer.flush();
            if (syncOnSave) {
                try
                {
                    this.backingFile.sync();
                }
                catch (IOException ioe)
                {
                    throw new FileLayerException(strings[25], ioe);
                }
            }
            setLocked(false);
        }
    }
    
    @Override
    public String toString()
    {
        StringBuffer out = new StringBuffer();
        out.append(super.toString());
        // The incremental id is added after the superclass text.
        out.append(strings[2]).append(this.incrementalID).append("\n");
        return out.toString();
    }
    
    private void init()
      throws FileLayerException
    {
        // -1 marks an id as unset until create() assigns it.
        this.fileSetId = -1L;
        this.incrementalID = -1L;
        this.reader = null;
        this.writer = null;
        // The buffer size comes from a system property and defaults to 16384 when that property is
        // absent or not a valid integer.
        this.bufSize = Integer.getInteger(strings[10], 16384).intValue();
    }
    
    private void writeNewHeader()
      throws FileLayerException
    {
        try
        {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[14]);
            }
            // The two magics are written first through writeValue at offsets 0 and 4.
            writeValue(3874286835L, 0L);
            writeValue(3874285288L, 4L);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + this.backingFile.position() + strings[13]);
            }
            ByteCodec.putShort(this.headerBytes, 0, 14);
            seekWrite(this.headerStream, 8L);
            
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + this.backingFile.position() + strings[13]);
            }
            ByteCodec.putUnsignedInt(this.valueBytes, 0, 131072L);
            seekWrite(this.valueStream, 10L);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + this.backingFile.position() + strings[13]);
            }
            // recordSize() is stored at offset 14, the same position that the dirty-field methods
            // read and write.
            ByteCodec.putShort(this.headerBytes, 0, recordSize());
            seekWrite(this.headerStream, 14L);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + this.backingFile.position() + strings[13]);
            }
            ByteCodec.putUnsignedInt(this.valueBytes, 0, this.fileSetId);
            seekWrite(this.valueStream, 16L);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + this.backingFile.position() + strings[13]);
            }
            ByteCodec.putUnsignedInt(this.valueBytes, 0, this.incrementalID);
            seekWrite(this.valueStream, 20L);
            // The start magic is written last, closing the header just before offset 28.
            ByteCodec.putUnsignedInt(this.valueBytes, 0, 3974558708L);
            seekWrite(this.valueStream, 24L);
        }
        catch (IOException ioe)
        {
            // I/O and encoding failures are wrapped with different messages so the cause can be
            // told apart.
            throw new FileLayerException(strings[11], ioe);
        }
        catch (UtilException de)
        {
            throw new FileLayerException(strings[15], de);
        }
    }
    
    private void readHeader()
      throws FileLayerException
    {
        try
        {
            // Checks run in the same order as writeNewHeader: magics, header size, version, then
            // the field at 14, the ids and the start magic.
            verifyLong(3874286835L, readLong(0L));
            verifyLong(3874285288L, readLong(4L));
            
            seekRead(this.headerStream, 8L);
            verifyInt(14, ByteCodec.getShort(this.headerBytes, 0));
            seekRead(this.valueStream, 10L);
            this.version = ByteCodec.getUnsignedInt(this.valueBytes, 0);
            // The version is stored before it is checked, so getVersion shows the found value even
            // when the check fails.
            checkVersion(131072L, this.version);
            seekRead(this.headerStream, 14L);
            checkInt(ByteCodec.getShort(this.headerBytes, 0));
            seekRead(this.valueStream, 16L);
            setId(ByteCodec.getUnsignedInt(this.valueBytes, 0));
            seekRead(this.valueStream, 20L);
            this.incrementalID = ByteCodec.getUnsignedInt(this.valueBytes, 0);
            verifyLong(3974558708L, readLong(24L));
        }
        catch (IOException ex)
        {
            throw new FileLayerException(strings[18]);
        }
        catch (UtilException dme)
        {
            throw new FileLayerException(strings[19]);
        }
    }
    
    @Override
    protected int readDirtyField()
      throws FileLayerException
    {
        // The dirty marker shares offset 14 with the header field that writeNewHeader fills.
        return readDirty(14L);
    }
    
    @Override
    protected void updateDirtyField()
      throws FileLayerException
    {
        writeDirty(14L);
    }
    
    public ListFile getByPath(String path)
      throws FileLayerException
    {
        return getByPath(path, null);
    }
    
    public ListFile getByPath(String path, Collection directories)
      throws FileLayerException
    {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[6] + path);
        }
        // The root is always cast to a directory. Resetting its cursor makes the first child
        // lookup start at its first entry.
        ListFile dirPart = (ListDirectory)readRoot();
        if (dirPart.isDirectory()) {
            ((ListDirectory)dirPart).resetLastInodeRead();
        }
        if (path.trim().length() != 0)
        {
            if (path.trim().equals("")) {
                return dirPart;
            }
            String[] parts = path.split("");
            if (logger.isDebugEnabled()) {
                logger.debug(strings[9] + parts.length + strings[7]);
            }
            // The walk stops when the parts run out, when a lookup misses and gives null, or when
            // the current record is not a directory.
            for (int partI = 0; (partI < parts.length) && (dirPart != null) && (dirPart.isDirectory()); partI++)
            {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[4] + partI + strings[3] + parts[partI]);
                }
                // Empty parts are skipped without descending.
                if ((parts[partI] != null) && (parts[partI].length() >= 1))
                {
                    // Each directory is added before descending into it, so the collection holds
                    // the chain of parents and never the final match.
                    if (directories != null) {
                        directories.add(dirPart);
                    }
                    dirPart = getChildByName((ListDirectory)dirPart, parts[partI]);
                    if ((logger.isDebugEnabled()) && (dirPart != null)) {
                        logger.debug(strings[8] + dirPart.getName());
                    }
                }
            }
            if (dirPart != null)
            {
                String test = dirPart.getName();
                if ((logger.isDebugEnabled()) && (test != null)) {
                    logger.debug(strings[5] + test);
                }
                // For example, with parts a, b, c where b is a regular file, the loop stops on b,
                // and "b" is not equal to "c", so null is returned.
                if ((test == null) || (!test.equals(parts[(parts.length - 1)]))) {
                    dirPart = null;
                }
            }
            return dirPart;
        }
        return dirPart;
    }
    
    public ListFile getChildByName(ListDirectory dir, String name)
      throws FileLayerException
    {
        ListFile childByName = null;
        // Resetting the cursor first makes the scan always start at the first child.
        dir.resetLastInodeRead();
        
        long next = readNextInodeOffset(dir);
        ListFile child = null;
        // The scan stops at the first match, so with duplicate names the earliest entry wins, and
        // the cursor is left just after it.
        while ((next != -1L) && (childByName == null))
        {
            child = readFileAtOffset(next);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[1] + child.getName());
            }
            if (child.getName().equals(name))
            {
                childByName = child;
            }
            else
            {
                next = readNextInodeOffset(dir);
                child = null;
            }
        }
        return childByName;
    }
    
    public boolean hasSubDir(ListDirectory dir)
      throws FileLayerException
    {
        boolean hasSubDir = false;
        
        ListFile test = null;
        // The directory's shared cursor is reset, so any scan of the same directory still in
        // progress loses its place.
        dir.resetLastInodeRead();
        
        long next = readNextInodeOffset(dir);
        while (next != -1L)
        {
            test = readFileAtOffset(next);
            // Entries named "" or strings[0] do not count as subdirectories, and the loop exits at
            // the first one that does.
            if ((test != null) && (test.isDirectory()) && (!test.getName().equals("")) && (!test.getName().equals(strings[0]))) {
                hasSubDir = true;
            }
            if (hasSubDir) {
                break;
            }
            next = readNextInodeOffset(dir);
            test = null;
        }
        return hasSubDir;
    }
    
    public long getVersion()
    {
        // Holds the value from readHeader, or 0 before any header has been read.
        return this.version;
    }
}
