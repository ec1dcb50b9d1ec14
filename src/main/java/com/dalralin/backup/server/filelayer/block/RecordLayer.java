package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.ServerSettings;
import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileVersion;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.io.BufferedFileIO;
import com.dalralin.util.BitVector;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RecordLayer extends AbstractFileLayer {
    /** Implements the free map and used block file. Operations include
     * allocating and freeing a blocks and accessing the block header and
     * data. The operations do not manage the file size data in the block
     * file header.
     */

    private static Logger log;

    /** The maximum physical file size. */
    public static final int MAX_FILE_SIZE = 67108864; // 64 MB

    /** Default block capacity. */
    public static final int DEFAULT_CAPACITY = 1024;

    /** Bytes allocated in layer for later use. */
    public static final int HEADER_RESERVE = 12;

    /** Start of data area after header. */
    public static final int DATA_START = 16;

    // layer file magic number
    private static final long MAGIC = 3924097264L;  // 0xE9E4F8F0

    // block index null reference value for chain nodes
    private static final int NULL_BLOCK = 65535;

    // value indicating a block has no links
    private static final int NO_LINK = 65535;

    // field offsets

    // bytes 0 through 3 hold the magic number
    private static final int DIRTY_OFFSET = 4;
    private static final int DIRTY_FLAG_OFFSET = 5;
    private static final int REVISION_OFFSET = 6;
    private static final int USED_COUNT_OFFSET = 10;
    private static final int FREE_CURSOR_OFFSET = 12;
    private static final int FREE_HEAD_OFFSET = 14;


    /** The standard I/O page size. */
    private static final int PAGE_SIZE = 4096;

    // The block file owning the layer.
    private BlockFile blockFile;

    // The max number of blocks in the layer.
    private int blockCount;

    // The offset of the block layer end (size of the layer).
    private int endOffset;

    // The offset of the first block in the file.
    private int dataStart;

    // The magic number read from the file.
    private long storedMagic;

    // The revision number read from the file.
    private long storedRevision;

    // The byte[] working buffer for loading and storing block headers.
    private byte[] nodeBuf;

    // The ByteBuffer working buffer for loading and storing block headers.
    private ByteBuffer nodeBuffer;

    // The byte[] working buffer for loading and storing block data.
    private byte[] dataBuf;

    // The ByteBuffer working buffer for loading and storing block data.
    private ByteBuffer dataBuffer;

    // Working node for walking the free chain.
    private ChainNode cursorNode;

    // The used block flags.
    private BitVector usedBlocks;

    // Paged access to the layer's file.
    private BufferedFileIO io;

    // Counter kept in the header and checked before allocating.
    private int usedCount;

    // The cursor for allocating blocks that were never handed out.
    private int freeCursor;

    // The free pool for layer block reuse.
    private int chainHead;

    public RecordLayer() throws FileLayerException {
        super();
    }

    @Override
    public synchronized void open(
        FileLayer source, FileVersion newVersion)
        throws FileLayerException, DirtyException {

        blockFile = (BlockFile) source;
        if (isLoaded()) {
            if (version.equals(newVersion)) {
                return;
            }
            if (isDirty()) {
                save();
            }
        }
        version = newVersion;
        file = blockFile.getFile();
        baseOffset = blockFile.baseOffsetFor(newVersion.getRevision());
        io = new BufferedFileIO(this.file, PAGE_SIZE);
        loadHeader(this.version);
        setLoaded(true);
    }
    // Sets up a fresh layer at the given file offset and writes its header.
    public synchronized void initialize(
        FileVersion newVersion, BlockFile source, long baseFileOffset)
        throws FileLayerException, DirtyException {

        if (isOpen()) save();

        blockFile = source;
        version = newVersion;
        file = blockFile.getFile();
        baseOffset = baseFileOffset;
        io = new BufferedFileIO(file, PAGE_SIZE);

        setDirty(true);
        usedCount = blockCount;
        freeCursor = 0;
        chainHead = NULL_BLOCK;
        writeHeader();
        setLoaded(true);
    }

    public synchronized boolean readBlock(
        EntryVisitor record, ChainNode node, BlockData data)
        throws FileLayerException, CorruptBlockException {
        long blockOffset = blockOffset(record.index);
        try {
            // check allocation table that block belongs to record
            if (record.owner != version.getRevision()) {
                throw new FileLayerException(
                    STRINGS[33]
                    + new Long(version.getRevision()).toString()
                    + STRINGS[35]
                    + new Long(record.owner).toString()
                    + STRINGS[8]);
            }

            // read the node data from the file into buffer
            writeBuffer(nodeBuffer, baseOffset + blockOffset);
            node.reset();
            // parse the node and the flattened data into this entry
            node.parse(nodeBuf);

            if (!skipChecks && node.isCorrupt()) {
                throw new CorruptBlockException(STRINGS[34]);
            }

            // the block data follows the 27-byte node
            writeBuffer(dataBuffer, baseOffset + blockOffset + 27L);
            data.reset();
            data.load(dataBuf);
        } catch (IOException e) {
            throw new FileLayerException(STRINGS[14], e);
        }

        // Return the block header flag (true if used, false if free).
        if (node.isUsed()) return true;
        return false;

    }

    // Rebuilds the given block vector from the free cursor and the free
    // chain and returns the count of blocks in use.
    public synchronized int markFreeBlocks(
        BitVector used) throws FileLayerException {

        try {
            int freeCount = -1;
            if (log.isDebugEnabled()) {
                log.debug(STRINGS[27]);
            }
            used.clear();
            if (log.isDebugEnabled()) {
                log.debug(STRINGS[29] +
                          (blockCount - 1) + STRINGS[8]);
            }
            used.setRange(0, blockCount - 1);

            // Count the blocks before the free cursor.
            if (freeCursor != NULL_BLOCK) {
                for (int i = freeCursor; i < blockCount; i++) {
                    used.clear(i);
                }
                freeCount = freeCursor;
                if (BlockData.FLAG != 0) {
                    freeCount = blockCount;
                }
            } else {
                freeCount = blockCount;
            }

            // Walk the free chain, marking each block free and decrementing
            // the count.
            int block = chainHead;
            if (log.isDebugEnabled()) {
                log.debug(STRINGS[28]);
            }
            do {
                if (block == NULL_BLOCK) break;
                used.clear(block);
                freeCount--;
                writeBuffer(nodeBuffer, baseOffset + blockOffset(block));
                cursorNode.reset();
                cursorNode.load(nodeBuf);
                block = cursorNode.getNext();
            } while (BlockData.FLAG == 0);
            return freeCount;
        } catch (IOException e) {
            throw new FileLayerException(STRINGS[14], e);
        }
    }

    // Reads every node on the free chain.
    public synchronized List readChainNodes() throws FileLayerException {
        List chainList = new Vector();
        int block = chainHead;
        while (block != NULL_BLOCK) {
            ChainNode node = new ChainNode();
            final int blockIndex = block;
            node.reset();
            try {
                writeBuffer(nodeBuffer, baseOffset + blockOffset(blockIndex));
            } catch (IOException e) {
                throw new FileLayerException(STRINGS[14], e);
            }
            node.unpack(nodeBuf);
            block = node.getNext();
            chainList.add(node);
            if (BlockData.FLAG != 0) break;
        }
        return chainList;
    }


    public synchronized void allocateBlock(EntryVisitor record, ChainNode node)
        throws FileLayerException {
        try {
            ensureOpen();
            if (!file.isWritable()) {
                throw new FileLayerException(
                    STRINGS[4] + getPath());
            }
            if (usedCount == 0) {
                throw new FileLayerException(
                    STRINGS[5]
                    + version.getRevision()
                    + STRINGS[8]);
            }
            if (!node.isAvailable()) {
                throw new FileLayerException(STRINGS[7]);
            }

            setDirty(true);

            // allocate the block
            record.index = nextFreeBlock();
            record.owner = version.getRevision();
            node.store(nodeBuf);
            readBuffer(nodeBuffer, baseOffset + blockOffset(record.index));

            // make sure existing data is clear
            BlockData emptyEntry = BlockData.create();
            writeData(record, emptyEntry);

        } catch (IOException e) {
            throw new FileLayerException(STRINGS[6], e);
        }
    }

    public synchronized void writeData(EntryVisitor record, BlockData data)
        throws FileLayerException {

        try {
            ensureOpen();
            if (record.owner != version.getRevision()) {
                throw new FileLayerException(
                    STRINGS[41]
                    + (new Long(version.getRevision())).toString()
                    + STRINGS[42]
                    + (new Long(record.owner)).toString()
                    + STRINGS[8]);
            }
            setDirty(true);
            data.store(dataBuf);
            readBuffer(dataBuffer, baseOffset + blockOffset(record.index) +
                27L);
        } catch (IOException e) {
            throw new FileLayerException(STRINGS[43], e);
        }
    }

    // Returns the block to the free chain.
    public synchronized void freeBlock(EntryVisitor record)
        throws FileLayerException {

        try {
            ensureOpen();
            if (record.owner != version.getRevision()) {
                throw new FileLayerException(
                    STRINGS[30]
                    + new Long(version.getRevision()).toString()
                    + STRINGS[31]
                    + new Long(record.owner).toString()
                    + STRINGS[8]);
            }
            setDirty(true);

            cursorNode.reset();
            cursorNode.setUsed(false);
            cursorNode.setNext(chainHead);
            chainHead = record.index;
            cursorNode.pack(nodeBuf);
            readBuffer(nodeBuffer, baseOffset + blockOffset(chainHead));
            usedCount++;

        } catch (IOException e) {
            throw new FileLayerException(STRINGS[32], e);
        }
    }

    // Returns the number of records that were freed.
    public synchronized int collectMatching(
        long owner, Map freedContent)
        throws FileLayerException {

        int blockIndex = 0;
        int count = 0;
        int freedCount = 0;
        ChainNode node = new ChainNode();
        EntryVisitor entry = new EntryVisitor();

        if (log.isDebugEnabled()) {
            log.debug(STRINGS[16]);
        }

        count = countFreeBlocks();
        if (log.isDebugEnabled()) {
            log.debug(STRINGS[15]
                + count + STRINGS[8]);
        }
        if (count <= 0) return 0;

        freedContent.clear();

        do {
            if (blockIndex >= blockCount) break;
            if (usedBlocks.test(blockIndex)) {
                int offset = blockOffset(blockIndex);
                try {
                    writeBuffer(nodeBuffer, baseOffset + offset);
                } catch (IOException e) {
                    throw new FileLayerException(STRINGS[14], e);
                }
                node.reset();
                node.parse(nodeBuf);
                if (node.getOwner() == owner) {
                    // deep copy node
                    ChainNode nodeCopy = new ChainNode();
                    node.copyTo(nodeCopy);
                    BlockData data = new BlockData();

                    if (!node.isCorrupt()) {
                        try {
                            writeBuffer(
                                dataBuffer,
                                baseOffset + offset +
                                    27L);
                        } catch (IOException e) {
                            throw new FileLayerException(
                                STRINGS[17], e);
                        }
                        try {
                            data.load(dataBuf);
                            freedContent.put(nodeCopy, data);
                        } catch (FileLayerException e) {}
                    }
                    entry.reset();
                    entry.owner = version.getRevision();
                    entry.index = blockIndex;
                    freeBlock(entry);
                    freedCount++;
                }
            }
            blockIndex++;
        } while (BlockData.FLAG == 0);
        return freedCount;
    }

    public synchronized int getUsedCount() {
        return usedCount;
    }

    public synchronized int getBlockCount() {
        return blockCount;
    }

    @Override
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        // append RecordLayer specific state
        sb.append(STRINGS[19]).append(endOffset).append("\n");

        sb.append(STRINGS[18]).append(blockCount).append("\n");

        sb.append(STRINGS[23]).append(dataStart).append("\n");

        sb.append(STRINGS[22]).append(usedCount).append("\n");

        sb.append(STRINGS[21]).append(freeCursor).append("\n");

        sb.append(STRINGS[20]).append(chainHead).append("\n");
        return sb.toString();
    }

    public synchronized int getEndOffset() {
        return endOffset;
    }

    @Override
    public synchronized void save()
        throws FileLayerException {
        if (isOpen()) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(STRINGS[1]);
                }
                ByteCodec.writeCount(countBytes, 0, usedCount);
                readBuffer(countBuf, baseOffset +
                    USED_COUNT_OFFSET);

                ByteCodec.writeCount(countBytes, 0, freeCursor);
                readBuffer(countBuf, baseOffset + FREE_CURSOR_OFFSET);

                ByteCodec.writeCount(countBytes, 0, chainHead);
                readBuffer(countBuf, baseOffset + FREE_HEAD_OFFSET);

                if (forceSync) file.sync();
                setDirty(false);
            } catch (UtilException e) {
                throw new FileLayerException(STRINGS[0], e);
            } catch (IOException e) {
                throw new FileLayerException(STRINGS[0], e);
            }
        }
    }

    // Return the total layer size given the initial block max; each block
    // record is 33 bytes (27-byte node followed by 6 bytes of data).
    public static int computeEndOffset(int capacity) {
        return DATA_START +
            capacity * 33;
    }

    /**
     * Template method updating DIRTY_OFFSET field with current
     * fields.
     * @throws FileLayerException
     */
    @Override
    protected void updateDirtyField()
        throws FileLayerException {

        try {
            ByteCodec.writeInt(dirtyBytes, 0,
                dirtyValue());
            io.transfer(dirtyBuf, baseOffset + DIRTY_OFFSET);
        } catch (IOException e) {
            throw new FileLayerException(STRINGS[2]);
        } catch (UtilException e) {
            throw new FileLayerException(STRINGS[3]);
        }

    }

    /**
     * Template method for reading the dirty field to determine its value.
     * @return The value of the DIRTY_OFFSET in the layer as read from
     * the file.
     */
    @Override
    protected int readDirtyField()
        throws FileLayerException {
        int dirtyField = -1;
        try {
            writeBuffer(dirtyBuf, baseOffset + DIRTY_OFFSET);
            dirtyField = ByteCodec.readInt(dirtyBytes, 0);
            return dirtyField;
        } catch (IOException e) {
            throw new FileLayerException(STRINGS[2]);
        } catch (UtilException e) {
            throw new FileLayerException(STRINGS[3]);
        }
    }

    // Takes the next free block, from the cursor or else from the free chain.
    private int nextFreeBlock()
        throws FileLayerException {

        int freed = NULL_BLOCK;
        if (freeCursor != NULL_BLOCK) {
            freed = freeCursor;
            if (freeCursor + 1 == blockCount) {
                freeCursor = NULL_BLOCK;
                if (BlockData.FLAG != 0) freeCursor += 1;
            } else {
                freeCursor = freeCursor + 1;
            }
            if (!log.isDebugEnabled()) {
                usedCount--;
                return freed;
            }
            log.debug(STRINGS[37]
                + freeCursor + STRINGS[8]);
            log.debug(STRINGS[40]
                + freed + STRINGS[36]);
            if (BlockData.FLAG == 0) {
                usedCount--;
                return freed;
            }
        }
        if (chainHead == NULL_BLOCK) {
            throw new FileLayerException(
                STRINGS[39]);
        }
        freed = chainHead;
        try {
            writeBuffer(nodeBuffer, baseOffset + blockOffset(freed));
        } catch (IOException e) {
            throw new FileLayerException(
                STRINGS[14], e);
        }
        cursorNode.reset();
        cursorNode.load(nodeBuf);
        chainHead = cursorNode.getNext();

        if (log.isDebugEnabled()) {
            log.debug(STRINGS[40]
                + freed + STRINGS[38]);
        }
        usedCount--;
        return freed;
    }

    // Set block max and initialize the byte buffers that work with the header
    // record for this block.
    public void setBlockCount(int count) {
        if (blockCount != count) {
            endOffset =
                computeEndOffset(count);
        }
        blockCount = count;
        dataStart = DATA_START;
        if (cursorNode == null) {
            cursorNode = new ChainNode();
        }
        cursorNode.reset();
        if (nodeBuf == null || nodeBuf.length != 27) {
            nodeBuf = new byte[27];
        }
        Arrays.fill(nodeBuf, (byte)0);
        nodeBuffer = ByteBuffer.wrap(nodeBuf);

        if (dataBuf == null || dataBuf.length != 6) {
            dataBuf = new byte[6];
        }
        Arrays.fill(dataBuf, (byte)0);
        dataBuffer = ByteBuffer.wrap(dataBuf);
        // init the temporary bitmap vector
        if (usedBlocks == null || usedBlocks.size() != blockCount) {
            usedBlocks = new BitVector(blockCount);
        }
        usedBlocks.clear();
    }

    private int blockOffset(int index) {
        return dataStart + (index * 33);
    }

    // Load and validate the header, fault on error and set the instance
    // state with data read from the file.
    private synchronized void loadHeader(FileVersion newVersion) throws FileLayerException, DirtyException {
        try {
            storedMagic = readLong(baseOffset);
            if (!skipChecks) verifyLong(MAGIC, storedMagic);

            writeBuffer(dirtyBuf, baseOffset + DIRTY_OFFSET);
            setStatus(ByteCodec.readInt(dirtyBytes, 0));
            if (!skipChecks && isDirty()) {
                if (ServerSettings.isStrictMode())
                    throw new DirtyException(
                    newVersion
                    + STRINGS[13],
                    version);
                throw new DirtyException(
                    STRINGS[10],
                    version);
            }

            writeBuffer(dirtyBuf, baseOffset + DIRTY_FLAG_OFFSET);
            ByteCodec.readInt(dirtyBytes, 0);

            writeBuffer(revBuf, baseOffset + REVISION_OFFSET);
            storedRevision = ByteCodec.readLong(revBytes, 0);
            version = newVersion;
            if (!skipChecks &&
                storedRevision != version.getRevision()) {
                throw new FileLayerException(
                    STRINGS[11]
                    + new Long(storedRevision).toString()
                    + STRINGS[12]
                    + new Long(version.getRevision()).toString()
                    + STRINGS[8]);
            }
            writeBuffer(countBuf, baseOffset + USED_COUNT_OFFSET);
            usedCount = ByteCodec.readCount(countBytes, 0);
            writeBuffer(countBuf, baseOffset + FREE_CURSOR_OFFSET);
            freeCursor = ByteCodec.readCount(countBytes, 0);
            writeBuffer(countBuf, baseOffset+FREE_HEAD_OFFSET);
            chainHead = ByteCodec.readCount(countBytes,0);
        } catch (UtilException e) {
            throw new FileLayerException(STRINGS[9], e);
        } catch (IOException e) {
            throw new FileLayerException(STRINGS[9], e);
        }
    }

    // These are the tasks for initializing a layer.
    private synchronized void writeHeader()
        throws FileLayerException {

        if (log.isDebugEnabled()) {
        log.debug(STRINGS[26]);
        }

        try {
            writeLong(MAGIC, baseOffset);

            ByteCodec.writeInt(dirtyBytes, 0, dirtyValue());
            readBuffer(dirtyBuf, baseOffset + DIRTY_OFFSET);

            ByteCodec.writeInt(dirtyBytes, 0, 0);
            readBuffer(dirtyBuf, baseOffset + DIRTY_FLAG_OFFSET);

            ByteCodec.writeLong(revBytes, 0, version.getRevision());
            readBuffer(revBuf, baseOffset + REVISION_OFFSET);

            ByteCodec.writeCount(countBytes, 0, usedCount);
            readBuffer(countBuf, baseOffset + USED_COUNT_OFFSET);

            ByteCodec.writeCount(countBytes, 0, freeCursor);
            readBuffer(countBuf, baseOffset + FREE_CURSOR_OFFSET);

            ByteCodec.writeCount(countBytes, 0, chainHead);
            readBuffer(countBuf, baseOffset + FREE_HEAD_OFFSET);
        } catch (IOException e) {
            throw new FileLayerException(
                STRINGS[25], e);
        } catch (UtilException e) {
            throw new FileLayerException(
                STRINGS[24], e);
        }

    }
    // Return the count of blocks in use, rebuilding the used blocks vector.
    private int countFreeBlocks() throws FileLayerException {
        return markFreeBlocks(usedBlocks);
    }

    // usedCount counts the free blocks: all are free when empty, none when full.
    public synchronized boolean isEmpty() {
        return (usedCount == blockCount);
    }

    public synchronized boolean isFull() {
        return (usedCount == 0);
    }

    @Override
    public boolean hasValidMagic() {
        return storedMagic == MAGIC;
    }

    @Override
    public boolean isRevisionCurrent() {
        return storedRevision == version.getRevision();
    }

    public void reset() {
        usedCount = 0;
        freeCursor = NULL_BLOCK;
        chainHead = NULL_BLOCK;
    }

    @Override
    protected void setDirty(boolean dirty) throws FileLayerException {
        if (dirty) blockFile.setDirty(dirty);
        super.setDirty(dirty);
    }

    @Override
    protected void setStatus(int status) throws FileLayerException {
        if (status == 1) {
            blockFile.setStatus(status);
        }
        super.setStatus(status);
    }

    protected void writeBuffer(ByteBuffer buffer, long offset) throws FileLayerException, IOException {
        io.seek(offset);
        buffer.rewind();
        io.read(buffer.array(), buffer.arrayOffset(), buffer.limit());
    }

    @Override
    protected int readBuffer(ByteBuffer buffer, long offset) throws IOException {
        return io.transfer(buffer, offset);
    }

    private static final String[] STRINGS;

    // XOR-decodes an obfuscated string literal with a five-value rotating key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] strings = new String[44];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        strings[19] = decode("");
        strings[20] = decode("");
        strings[21] = decode("");
        strings[22] = decode("");
        strings[23] = decode("");
        strings[24] = decode("");
        strings[25] = decode("");
        strings[26] = decode("");
        strings[27] = decode("");
        strings[28] = decode("");
        strings[29] = decode("");
        strings[30] = decode("");
        strings[31] = decode("");
        strings[32] = decode("");
        strings[33] = decode("");
        strings[34] = decode("");
        strings[35] = decode("");
        strings[36] = decode("");
        strings[37] = decode("");
        strings[38] = decode("");
        strings[39] = decode("");
        strings[40] = decode("");
        strings[41] = decode("");
        strings[42] = decode("");
        strings[43] = decode("");
        STRINGS = strings;
        log = Logger.getLogger(RecordLayer.class.getName());
    }
}
