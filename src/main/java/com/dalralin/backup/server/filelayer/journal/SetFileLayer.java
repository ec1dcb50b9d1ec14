/*
 * Keeps an on-disk index of a data page file: record slots (offset and size) grouped into sorted
 * sets keyed by set id, plus a bit vector over page numbers. load() either reads the header and
 * the serialized sets from the index file or rebuilds them by walking every page through the page
 * cache. save() rewrites the header and then every non-empty set, and close() saves before closing
 * the file. add, put, remove2, poll and peek change the in-memory sets and bits under the object
 * lock. Every change in file length is passed to a QuotaTracker as a size delta.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.SetEntry;
import com.dalralin.backup.server.filelayer.cache.PageCache;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.BitVector;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Index file that groups record slots into sets by set id.
 */
public class SetFileLayer extends FileLayer
{
    private static Logger log = Logger.getLogger(SetFileLayer.class.getName());
    /**
     * The suffix used for the index file.
     */
    public static final String indexFileSuffix;
    /**
     * Written at byte 0 (magicA) and byte 4 (magicB) by writeHeader, and verified at the same
     * offsets by loadHeader.
     */
    private static final long magicA = 3840338150L;
    private static final long magicB = 3840338152L;

    /**
     * The four-byte magic number printed at the beginning of each set. Each
     * set: [MagicC][setId][RecordCount][RecordList]
     */
    private static final long magicC = 3840338163L;

    /**
     * Stored as a short at offset 8; loadHeader rejects a file whose stored value differs.
     */
    private static final int headerLength = 15;

    /**
     * The expected signature
     */
    private static final long initialSignature = 65792L;
    /**
     * Header layout: magicA at 0, magicB at 4, header length at 8, signature at 10, dirty field at
     * 14, totals at 16, set id at 17, set count at 21.
     */
    private static final long zeroOffset = 0L;
    private static final long offsetMagicB = 4L;
    private static final long offsetSize = 8L;
    private static final long offsetDirtyFlag = 10L;
    private static final long offsetDirtyField = 14L;
    private static final long offsetTotals = 16L;
    private static final long offsetState = 17L;
    private static final long offsetCount = 21L;
    /**
     * First set begins at byte 25. Each set takes 12 bytes of fields (magic, id, slot count) plus
     * 6 bytes per slot, so a 3-slot set spans 30 bytes and the next set starts at 55.
     */
    private static final long offsetRecords = 25L;

    /**
     * The estimated per-PageFile memory usage
     */
    public static final int memoryEstimate = estimateMemory();

    /**
     * The key of the root set
     */
    protected static final int rootKey = 0;
    /**
     * Source of the directory, page sizes, page count and context (cache, set info, dirty info).
     */
    private DataPageFile config;
    /**
     * Non-root set ids from Layout.computeSetIds; each gets its own TreeSet in sets, in addition
     * to the root key 0.
     */
    private int[] setIds;
    /**
     * One bit per page number, sized for 1,000,000 pages. A set bit means the page has no slot in
     * any set: pinned, zero-sized, or not found in the index when loaded.
     */
    private BitVector memoryBuffer;
    /**
     * File length at the last quota update; updateQuota charges only the difference from this
     * value.
     */
    private long lastFileLength = 0L;
    /**
     * With lastSignalCheck, lets throttleSignal skip signal checks for up to 30 seconds once a
     * global signal has been seen.
     */
    private boolean signalChecked = false;
    private long lastSignalCheck = 0L;
    private static final long signalIntervalMillis = 30000L;
    /**
     * Reset to initialSignature by resetSets and overwritten from offset 10 by loadHeader.
     */
    private long totalSize;
    private int totalCount;
    /**
     * Maps Integer set id to a TreeSet of slots ordered by the slots' comparison. Key 0 (rootKey)
     * holds root records.
     */
    private HashMap sets;
    private static final String strings[];

    static
    {
        // Messages and the index suffix are built by decode once, at class load time, before any
        // instance exists.
        indexFileSuffix = decode("");
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
        };
    }

    /**
     * XORs each character with a five-value repeating key.
     */
    private static String decode(String s)
    {
        char chars[] = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 107;
                    break;

                case 1:
                    key = 24;
                    break;

                case 2:
                    key = 109;
                    break;

                case 3:
                    key = 40;
                    break;

                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Constructs a new <b>SetFileLayer</b> object.
     * 
     * @param dbconfig The database configuration.
     * @throws FileLayerException Thrown if something is wrong with the disk.
     * @throws InvalidArgumentException Thrown if some of the arguments are
     * invalid.
     */
    protected SetFileLayer(DataPageFile dbconfig) throws InvalidArgumentException, FileLayerException
    {
        //Do NOT set loaded as true until load() is called
        setLoaded(false);
        // The set id from the context's set info is later stored at offset 17 of the header.
        config = dbconfig;
        setId = config.getContext().getSetInfo().getSetID();
        // Calls resetSets, so empty sets exist for every id before load or truncate runs.
        initSetIds();
    }

    private void initSetIds() throws InvalidArgumentException
    {
        // Throws InvalidArgumentException if Layout rejects the page size and block size, which
        // aborts construction.
        setIds = Layout.computeSetIds(config.getDataPageSize(), config
                .getBlockSize());
        resetSets();
    }

    /**
     * Resets and initialized data structures
     */
    protected synchronized void resetSets()
    {
        boolean singleStep = DataPageFile.singleStep;
        // Clears the in-memory totals. Existing TreeSets are cleared in place rather than
        // replaced, so the map keys stay stable.
        totalSize = initialSignature;
        totalCount = 0;
        Integer ikey;
        Object o1;
        if(sets == null)
            sets = new HashMap();
        int i = 0;
        // Creates or clears one TreeSet per id in setIds. The root set under key 0 is handled
        // separately below.
        for(o1 = null; i < setIds.length; o1 = null)
        {
            ikey = new Integer(setIds[i]);
            o1 = (TreeSet)sets.get(ikey);
            if(o1 == null)
            {
                o1 = new TreeSet();
                sets.put(ikey, o1);
                if(singleStep)
                    ((TreeSet) (o1)).clear();
            } else
            {
                ((TreeSet) (o1)).clear();
            }
            i++;
            if(singleStep)
                break;
        }

        ikey = new Integer(0);
        o1 = (TreeSet)sets.get(ikey);
        if(o1 == null)
        {
            o1 = new TreeSet();
            sets.put(ikey, o1);
            if(singleStep)
                ((TreeSet) (o1)).clear();
        } else
        {
            ((TreeSet) (o1)).clear();
        }
        // The first call allocates the bit vector. Later calls reset the existing one, dropping
        // every page mark.
        if(memoryBuffer == null)
        {
            memoryBuffer = new BitVector(0xf4240);
            if(!singleStep)
                return;
        }
        memoryBuffer.reset();
    }

    private void openIndexFile() throws FileLayerException
    {
        // Opens the index only when there is no file or it has been closed. Repeat calls reuse the
        // open handle.
        if(backingFile == null || !backingFile.isOpen())
        {
            // The index lives next to the data directory, at its absolute path with
            // indexFileSuffix appended.
            File file = new File(config.getDirectory().getFile().getAbsolutePath() + indexFileSuffix);
            try
            {
                // createNewFile returns false without error when the file already exists, so an
                // existing index is kept.
                file.createNewFile();
            }
            catch(IOException ioexception)
            {
                throw new FileLayerException(strings[4], ioexception);
            }
            // The current length becomes the quota baseline, so a file that already exists is not
            // charged again.
            lastFileLength = file.length();
            backingFile = new BackingFile(file, strings[3], false);
        }
    }

    /**
     * Loads this PageFile into memory, if it isn't already.
     * 
     * @throws FileLayerException Thrown if something is wrong with the disk.
     * @throws DirtyException Thrown if this file is dirty.
     */
    public synchronized void load() throws FileLayerException, DirtyException
    {
        // Loading is idempotent. A second call returns without touching the file or the sets.
        if(isLoaded())
        {
            return;
        }
        openIndexFile();
        resetSets();
        // A missing or zero-length index cannot be parsed, so the sets are rebuilt from the data
        // pages instead.
        if(!backingFile.getFile().exists() || backingFile.getFile().length() <= 0L)
        {
            rebuild();
        } else
        {
            loadHeader();
            loadRecords();
            if(log.isDebugEnabled())
            {
                log.debug(strings[29] + toString());
                if(DataPageFile.singleStep)
                {
                    rebuild();
                }
            }
        }
        // Marked dirty after any successful load, so the next save rewrites the header and
        // records.
        setDirty(true);
        setLoaded(true);
    }

    /**
     * Truncates all index data.
     * 
     * @throws FileLayerException Thrown if something is wrong with the disk.
     */
    public synchronized void truncate() throws FileLayerException
    {
        openIndexFile();
        try
        {
            // Drops all index bytes. updateQuota then charges a negative delta equal to the old
            // length; for example, 1400 bytes becomes −1400.
            backingFile.setLength(0L);
        }
        catch(IOException ioexception)
        {
            throw new FileLayerException(strings[13], ioexception);
        }
        updateQuota();
        // Writes a fresh header with a set count of 0, so the file is valid before any record is
        // added.
        writeHeader();
        resetSets();
        setDirty(true);
        setLoaded(true);
    }

    /**
     * Adds the given record to this <code>SetFileLayer</code>.
     * 
     * @param r The record.
     * @throws FileLayerException Thrown if something is wrong with the disk.
     */
    public synchronized void add(IndexedFileLayer r) throws FileLayerException, DirtyException
    {
        // Records with a positive size go into their set. A zero-size record is only marked in
        // memoryBuffer as having no slot.
        if(r.getSize() > 0)
        {
            addToSet(r);
            if(!DataPageFile.singleStep) return;
        }
        memoryBuffer.set((int) r.getKey().getValue());
    }

    /**
     * Forces a rebuild of the index.
     * 
     * @throws FileLayerException Thrown if something is wrong with the disk.
     * @throws DirtyException Thrown if this file is dirty.
     */
    public synchronized void rebuild() throws FileLayerException, DirtyException
    {
        boolean singleStep = DataPageFile.singleStep;
        IndexedFileLayer r;
        PageCache cache;
        int i;
        if(log.isDebugEnabled())
        {
            log.debug(strings[17] + toString());
        }
        // truncate empties the file and the sets before the pages are walked, so rebuilt entries
        // never mix with stale ones.
        truncate();
        cache = config.getContext().getCache();
        i = 0;
        // Visits page numbers 0 to getPageCount()−1 in order and checks the global interrupt
        // before each page.
        while(i < config.getPageCount())
        {
            TaskSignal.checkGlobalInterrupt();
            r = (IndexedFileLayer) cache.get(config, i);
            try
            {
                add(r);
            }
            finally
            {
                // The page is released even when add throws, so the cache does not keep a page
                // held by a failed rebuild.
                cache.release(r);
            }
            i++;
            if(singleStep) break;
        }
    }

    /**
     * Writes the total count at offsetTotals.
     */
    private void readTotals() throws FileLayerException
    {
        try
        {
            // Despite its name, this method writes: it encodes totalCount and stores it at offset
            // 16.
            ByteCodec.writeInt(countBytes, 0, totalCount);
            writeAt(totalsChannel, offsetTotals);
        }
        catch(IOException ioexception)
        {
            throw new FileLayerException(strings[18], ioexception);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[19], e);
        }
    }

    private void writeRecordCount(int setCount) throws FileLayerException
    {
        try
        {
        	// The count of serialized sets, which loadRecords uses as its loop bound; writeHeader
        	// stores 0 until writeRecords fills it in.
        	ByteCodec.writeLong(valueBytes, 0, setCount);
            writeAt(sectionChannel, offsetCount);
        }
        catch(IOException ioexception)
        {
            throw new FileLayerException(strings[28], ioexception);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[19], e);
        }
    }

    private void writeHeader() throws FileLayerException
    {
        // The header is written while the layer is marked dirty, and save clears the flag only
        // after records are written and synced.
        setDirty(true);
        try
        {
            writeMagic(magicA, zeroOffset);
            writeMagic(magicB, offsetMagicB);
            ByteCodec.writeShort(headerBytes, 0, headerLength);
            writeAt(sizeBytes, offsetSize);
            ByteCodec.writeLong(valueBytes, 0, initialSignature);
            writeAt(sectionChannel, offsetDirtyFlag);
            // Writes the dirty flag to offset 14 through the base class.
            updateDirtyField();
            readTotals();
            ByteCodec.writeLong(valueBytes, 0, setId);
            // Stores this layer's set id at offset 17; loadHeader passes the stored value to
            // checkLength.
            writeAt(sectionChannel, offsetState);
            writeRecordCount(0);
            updateQuota();
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[21], e);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[20], e);
        }
    }

    private void loadHeader() throws FileLayerException, DirtyException
    {
        try
        {
            // Fields are read in header order, and each check throws before later fields are
            // trusted.
            verifyMagic(magicA, zeroOffset);
            verifyMagic(magicB, offsetMagicB);
            readAt(sizeBytes, offsetSize);
            checkInt(headerLength, ByteCodec.readShort(headerBytes, 0));
            readAt(sectionChannel, offsetDirtyFlag);
            totalSize = ByteCodec.readLong(valueBytes, 0);
            checkSignature(initialSignature, totalSize);
            // checkDirty receives the stored dirty flag from offset 14 and may reject a file left
            // dirty by an interrupted save.
            checkDirty(readDirtyField());
            readAt(totalsChannel, offsetTotals);
            totalCount = ByteCodec.readInt(countBytes, 0);
            readAt(sectionChannel, offsetState);
            checkLength(ByteCodec.readLong(valueBytes, 0));
            // Even when every field check passes, a layer reported as corrupted is refused with a
            // DirtyException carrying the context's dirty info.
            if(isCorrupted())
            {
                throw new DirtyException(strings[40], config
                        .getContext().getDirtyInfo());
            }
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[21], e);
        }
        catch(UtilException fe)
        {
            throw new FileLayerException(strings[20], fe);
        }
    }

    private void loadRecords() throws FileLayerException
    {
        boolean singleStep = DataPageFile.singleStep;
        if(log.isDebugEnabled())
        {
            log.debug(strings[35]);
        }
        byte abyte0[] = new byte[1020];
        ByteBuffer bytebuffer = ByteBuffer.wrap(abyte0);
        // Marks every page first. Each slot read below clears its page's bit, so pages found in no
        // set stay marked; with 5 pages and slots at 1 and 3, bits 0, 2 and 4 remain.
        memoryBuffer.setRange(0, config.getPageCount() - 1);
        try
        {
            readAt(sectionChannel, offsetCount);
            int setCount = (int)ByteCodec.readLong(valueBytes, 0);
            // File cursor. It starts after the header and advances by 4 for each set field and by
            // 6 for each slot.
            long l1 = offsetRecords;
            Slot mr = new Slot();
            for (int b1=0;b1<setCount;b1++)
            {
                verifyMagic(magicC, l1);
                l1 += 4L;
                readAt(sectionChannel, l1);
                int imr = (int)ByteCodec.readLong(valueBytes, 0);
                l1 += 4L;
                readAt(sectionChannel, l1);
                int slotCount = (int)ByteCodec.readLong(valueBytes, 0);
                l1 += 4L;
                // Starting at the buffer length forces a read on the first slot of each set.
                int l = abyte0.length;
                for (int b2=0;b2<slotCount;b2++)
                {
                	// The interrupt is checked on slots 0, 100, 200 and so on, not on every slot.
                	if(b2 %100==0)
                    {
                        TaskSignal.checkGlobalInterrupt();
                    }
                    // The buffer is refilled from the current file cursor when fewer than 6 bytes
                    // remain. At 6 bytes per slot, a 1020-byte buffer holds 170 slots per read.
                    if(l > abyte0.length - 6)
                    {
                        // A read returning −1 means the file ended before the declared slot count
                        // was reached.
                        if(readAt(bytebuffer, l1) == -1)
                        {
                            throw new FileLayerException(strings[33] + slotCount + strings[30]);
                        }
                        l = 0;
                    }
                    mr.reset();
                    mr.readFrom(abyte0, l);
                    if(log.isDebugEnabled())
                    {
                        log.debug(strings[32] + mr);
                    }
                    // Slots under set id 0 go to the root set; all others go to their stored set
                    // id.
                    addEntry(mr.getOffset(), imr, mr.getSize(), imr == rootKey);
                    memoryBuffer.clear((int) mr.getOffset());
                    l += 6;
                    l1 += 6L;
                    if(singleStep)
                    {
                        break;
                    }
                }
                if(singleStep)
                {
                    return;
                }
            }
        }
        catch(UtilException ee)
        {
            throw new FileLayerException(strings[34], ee);
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[31], e);
        }
    }

    private void writeRecords() throws FileLayerException
    {
        boolean singleStep = DataPageFile.singleStep;
        if(log.isDebugEnabled())
        {
            log.debug(strings[6]);
        }
        TreeSet treeset = null;
        int i = 0;
        // The layer is marked dirty before totals and sets are rewritten.
        setDirty(true);
        readTotals();
        long l = offsetRecords;
        try
        {
            // The root set is written first, then each id in setIds order. Empty sets are skipped
            // and not counted.
            treeset = (TreeSet)sets.get(0);
            if(!treeset.isEmpty())
            {
                l = writeSet(treeset, 0, l);
                i++;
            }
            int j = 0;
            for(; j < setIds.length; j++)
            {
                treeset = (TreeSet)sets.get(setIds[j]);
                if(!treeset.isEmpty())
                {
                    l = writeSet(treeset, setIds[j], l);
                    i++;
                }
                if(singleStep)
                {
                    break;
                }
            }
            // i counts only the sets actually written, matching what loadRecords will loop over.
            writeRecordCount(i);
            // Truncating to the end of the last set drops any bytes left from a longer earlier
            // index.
            backingFile.setLength(l);
            updateQuota();
        }
        catch(IOException ioexception)
        {
            throw new FileLayerException(strings[5], ioexception);
        }
    }

    /**
     * @return The offset after the written set
     */
    private long writeSet(TreeSet set, int id, long setFileOffset) throws FileLayerException
    {
        boolean singleStep = DataPageFile.singleStep;
        // Slots are staged in a 1020-byte buffer and flushed in chunks instead of one write per
        // slot.
        byte abyte0[] = new byte[1020];
        ByteBuffer bytebuffer = ByteBuffer.wrap(abyte0);
        int len = 0;
        long off = setFileOffset;
        try
        {
            //Magic header
            writeMagic(magicC, off);
            off += 4L;
            //Write setID
            ByteCodec.writeLong(valueBytes, 0, id);
            writeAt(sectionChannel, off);
            off += 4L;
            //Write set's slot count
            ByteCodec.writeLong(valueBytes, 0, set.size());
            writeAt(sectionChannel, off);
            off += 4L;
            for(Iterator iterator = set.iterator(); iterator.hasNext();)
            {
                throttleSignal();
                Slot mr = (Slot)iterator.next();
                mr.writeTo(abyte0, len);
                if(log.isDebugEnabled())
                {
                    log.debug(strings[27] + mr);
                }
                len += 6;
                // Flushes once len exceeds 1013, which happens at 1014 bytes, after 169 slots. The
                // tail is written after the loop.
                if(len > abyte0.length - 6 - 1)
                {
                    bytebuffer.limit(len);
                    // The file offset advances by the count writeAt reports, so the returned
                    // offset follows what was actually written.
                    off += writeAt(bytebuffer, off);
                    len = 0;
                }
                if(singleStep)
                    break;
            }
            if(len > 0)
            {
                bytebuffer.limit(len);
                off += writeAt(bytebuffer, off);
            }
        }
        catch(IOException ioexception)
        {
            throw new FileLayerException(strings[5], ioexception);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[26], e);
        }
        // The caller uses this offset as the start of the next set and finally as the file length.
        return off;
    }

    @Override
    protected synchronized void updateDirtyField() throws FileLayerException
    {
        // The dirty field lives at offset 14 of this file's header.
        writeDirtyFlag(offsetDirtyField);
    }

    @Override
    protected synchronized int readDirtyField() throws FileLayerException
    {
        return readDirtyFlag(offsetDirtyField);
    }

    /**
     * Saves this file, if it is dirty.
     * 
     * @throws FileLayerException Thrown if something is wrong with the disk.
     */
    @Override
    public synchronized void save() throws FileLayerException
    {
        // A clean layer does nothing, so repeated saves are cheap.
        if(!isDirty())
        {
            return;
        }
        setDirty(true);
        writeHeader();
        if(log.isDebugEnabled())
        {
            log.debug(strings[39] + toString());
        }
        writeRecords();
        // The sync runs only when forceSync is set; otherwise the data may still sit in OS buffers
        // when the dirty flag is cleared.
        if(forceSync)
        {
            try
            {
                backingFile.sync();
            }
            catch(IOException ioexception)
            {
                throw new FileLayerException(strings[38], ioexception);
            }
        }
        setDirty(false);
        // The quota is charged for any growth or shrink caused by writeRecords.
        updateQuota();
    }

    /**
     * Saves and closes this <code>SetFileLayer</code> object.
     * 
     * @throws FileLayerException Thrown if an I/O error occurs.
     */
    public synchronized void close() throws FileLayerException
    {
        try
        {
            save();
        }
        finally
        {
            // Runs even if save throws: the file is closed and the in-memory sets are emptied, so
            // a later load starts from the file.
            if(backingFile != null)
                backingFile.close();
            resetSets();
        }
    }

    @Override
    public synchronized String toString()
    {
        String NEWLINE = "\n";
        StringBuffer sb = new StringBuffer();
        sb.append(strings[36]);
        sb.append(strings[37]);
        // Dumps the page bit vector, one entry per line.
        sb.append(memoryBuffer.toString(NEWLINE));
        return sb.toString();
    }

    private void addToSet(IndexedFileLayer r)
    {
        addEntry(r.getKey().getValue(), r.getSetId(), r.getSize(), r.isRoot());
    }

    private void addEntry(long offset, int setId, int size, boolean rootFlag)
    {
        // Root records go to key 0 whatever their set id; the others go to the set stored under
        // their own id.
        Object obj = null;
        if(rootFlag)
        {
            obj = (TreeSet)sets.get(new Integer(rootKey));
        } else
        {
            obj = (TreeSet)sets.get(setId);
        }
        ((TreeSet) (obj)).add(new Slot(offset, size));
    }

    /**
     * Removes the entry at the given offset from the root set.
     * 
     * @param recordNumber
     */
    protected synchronized void removeEntry(long recordNumber)
    {
        TreeSet treeset = (TreeSet)sets.get(new Integer(rootKey));
        // Matching is done by the TreeSet's comparison of the probe against stored slots.
        treeset.remove(new SetEntry(recordNumber, -1));
    }

    protected synchronized void put(IndexedFileLayer r)
    {
        // Pinned records are only marked in the bit vector. Unpinned records are unmarked and
        // added to their set.
        boolean clearBit = !r.isPinned();
        if(r.isPinned())
        {
            memoryBuffer.set((int) r.getKey().getValue());
            if(log.isDebugEnabled())
            {
                log.debug(strings[11] + r.getKey().getValue() + strings[9] + r.getSize() + strings[10]);
                clearBit = DataPageFile.singleStep;
            }
        }
        if(clearBit)
        {
            memoryBuffer.clear((int) r.getKey().getValue());
            if(log.isDebugEnabled())
            {
                log.debug(strings[8] + r.getKey().getValue() + strings[9] + r.getSize() + strings[10]);
            }
        }
        if(!r.isPinned())
        {
            addToSet(r);
            if(log.isDebugEnabled())
            {
                log.debug(strings[12] + r.getKey().getValue() + strings[9] + r.getSize() + strings[10]);
            }
        }
    }

    protected synchronized void remove2(IndexedFileLayer r)
    {
        TreeSet treeset = null;
        // The record is taken out of its set first, then either marked as pinned or re-added with
        // its current key and size.
        memoryBuffer.clearBit((long) (int) r.getKey().getValue());
        treeset = (TreeSet)sets.get(new Integer(r.getSetId()));
        treeset.remove(new SetEntry(r.getKey().getValue()));
        if(r.isPinned())
        {
            memoryBuffer.set((int) r.getKey().getValue());
            if(!DataPageFile.singleStep)
            {
                return;
            }
        }
        memoryBuffer.clear((int) r.getKey().getValue());
        addToSet(r);
    }

    /**
     * Returns and removes the first entry of the given set.
     * 
     * @return The offset of the first entry, or -1 if the set is empty.
     * @throws FileLayerException
     */
    protected synchronized long poll(int set) throws FileLayerException
    {
        // With remove set, the entry found is also taken out of the set, so repeated polls walk
        // the set in order.
        return takeFirst(set, true);
    }

    /**
     * @return The offset of the first entry matching the setID
     */
    private long takeFirst(int setID, boolean doRemove) throws FileLayerException
    {
        TreeSet treeset = null;
        long l = -1L;
        treeset = (TreeSet)sets.get(new Integer(setID));
        if(log.isDebugEnabled())
        {
            log.debug(strings[1] + treeset);
        }
        // An empty set returns −1. Otherwise the smallest entry in TreeSet order supplies the
        // offset.
        if(!treeset.isEmpty())
        {
            SetEntry moe = (SetEntry)treeset.first();
            l = moe.offset;
            if(log.isDebugEnabled())
            {
                log.debug(strings[2] + moe);
            }
            // A failed remove of the entry just read from first() is reported as an exception
            // rather than ignored.
            if(doRemove && !treeset.remove(moe))
            {
                throw new FileLayerException(strings[0]);
            }
        }
        return l;
    }

    /**
     * Similar to {@link #poll(int)}, except that the record is not removed
     * from the index.
     */
    protected synchronized long peek(int set) throws FileLayerException
    {
        return takeFirst(set, false);
    }

    /**
     * Returns a bit vector with the offsets of the root set's entries.
     */
    protected synchronized BitVector snapshot()
    {
        boolean singleStep = DataPageFile.singleStep;
        // A new vector sized like memoryBuffer, so the caller gets its own copy of the root
        // offsets.
        BitVector ret = new BitVector(0xf4240);
        TreeSet treeset = (TreeSet)sets.get(new Integer(0));
        SetEntry moe;
        for(Iterator iterator = treeset.iterator(); iterator.hasNext();)
        {
            moe = (SetEntry)iterator.next();
            ret.set((int) moe.offset);
            if(singleStep)
            {
                break;
            }
        }
        return ret;
    }

    protected synchronized long pollRoot() throws FileLayerException
    {
        // Key 0 is the root set, so this takes the root's first entry.
        return poll(0);
    }

    private static int estimateMemory()
    {
        // Memory estimate: 16 bytes plus 8 bytes per word of a 1,000,000-bit vector, as counted by
        // BitVector.wordCount.
        return 16 + 8 * BitVector.wordCount(0xf4240);
    }

    private long sumSizes(TreeSet set) throws FileLayerException
    {
        boolean singleStep = DataPageFile.singleStep;
        long total = 0L;
        SetEntry moe = null;
        Iterator iterator;
        if(set.isEmpty())
        {
            if(log.isDebugEnabled())
            {
                log.debug(strings[14]);
            }
            return total;
        }
        for(iterator = set.iterator(); iterator.hasNext();)
        {
            moe = (SetEntry)iterator.next();
            // A zero-size entry aborts the whole sum with its offset in the message, since add
            // never stores zero-size records.
            if(moe.getSize() == 0)
            {
                throw new FileLayerException(strings[15] + moe.offset + strings[16]);
            }
            total += moe.getSize();
            if(singleStep) break;
        }
        return total;
    }

    /**
     * Computes the total size of all loaded records.
     * 
     * @throws FileLayerException
     */
    protected synchronized long getTotalSize() throws FileLayerException
    {
        boolean singleStep = DataPageFile.singleStep;
        long total = 0L;
        int i = 0;
        TreeSet treeset = null;
        if(log.isDebugEnabled())
        {
            log.debug(strings[24]);
        }
        // Root entries count by their stored sizes, then each id in setIds is added in order.
        total += sumSizes((TreeSet)sets.get(new Integer(0)));
        for(; i < setIds.length; i++)
        {
            treeset = (TreeSet)sets.get(new Integer(setIds[i]));
            if(log.isDebugEnabled())
            {
                log.debug(strings[22] + setIds[i] + strings[10]);
            }
            total += sumSizes(treeset);
            if(singleStep) break;
        }
        if(log.isDebugEnabled())
        {
            log.debug(strings[25] + total + strings[23]);
        }
        return total;
    }

    /**
     * Sums the total length of every <code>Record</code> in this
     * <code>SetFileLayer</code>.
     * 
     * @return The total length of this database.
     * @throws FileLayerException Thrown if there is an error in obtaining
     * records from this index.
     */
    protected synchronized long getTotalLength() throws FileLayerException
    {
        boolean singleStep = DataPageFile.singleStep;
        long total = 0L;
        int i = 0;
        TreeSet treeset = null;
        treeset = (TreeSet)sets.get(new Integer(0));
        try
        {
            // Root entries cost a fixed entry size each; for example, an entry size of 32 with 3
            // root entries adds 96.
            total += (long)Layout.computeEntrySize(config
                    .getDataPageSize(), config.getBlockSize())
                    * (long)treeset.size();
        }
        catch(InvalidArgumentException iae)
        {
            throw new FileLayerException(iae);
        }
        for(; i < setIds.length; i++)
        {
            treeset = (TreeSet)sets.get(new Integer(setIds[i]));
            // Each non-root set's summed sizes are scaled by its set id.
            total += sumSizes(treeset) * setIds[i];
            if(singleStep) break;
        }
        return total;
    }

    /** The backing file of the page tree. */
    protected synchronized BackingFile getSession()
    {
        return backingFile;
    }

    protected synchronized boolean contains2(long offset)
    {
        TreeSet s = (TreeSet)sets.get(new Integer(0));
        SetEntry moe = new SetEntry(offset);
        return s.contains(moe);
    }

    private void updateQuota()
            throws FileLayerException
    {
        long delta = 0L;
        long fileSize;
        try
        {
            fileSize = backingFile.length();
        }
        catch(IOException ioe)
        {
            throw new FileLayerException(strings[7], ioe);
        }
        // Only the change since the last update is applied. Growth from 1000 to 1400 bytes applies
        // +400.
        delta = fileSize - lastFileLength;
        QuotaTracker tracker = null;
        try
        {
            tracker = new QuotaTracker(null, config
                    .getContext().getSetInfo(), true);
            tracker.apply(delta);
            // The baseline moves only after apply succeeds, so a failed apply leaves the same
            // delta for the next call.
            lastFileLength = fileSize;
        }
        finally
        {
            if(tracker != null)
            {
                tracker.release();
            }
        }
    }
    
    private void throttleSignal() {
        // Once a signal has been seen, calls within 30 seconds of that check return at once; later
        // calls go to checkGlobalInterrupt.
        if(signalChecked) {
            if(System.currentTimeMillis() <= lastSignalCheck + signalIntervalMillis) {
                return;
            }
            TaskSignal.checkGlobalInterrupt();
            if(!DataPageFile.singleStep) {
                return;
            }
        }
        // Otherwise the global signal is polled on every call, and the time is stored only when a
        // signal is found.
        signalChecked = TaskSignal.getGlobalTaskSignal().isSignalSet();
        if(signalChecked) {
            lastSignalCheck = System.currentTimeMillis();
        }
    }

}
