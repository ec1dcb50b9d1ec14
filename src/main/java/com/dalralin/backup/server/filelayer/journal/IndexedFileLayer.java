/*
 * Manages one page of fixed-size records inside a shared data file, laid out as a 22-byte header,
 * an index of 8-byte entries, then recordCount records of recordSize bytes each. Allocation hands
 * out indices first from a sequential nextUnused pointer and then from a singly linked free list
 * threaded through the index entries; 65535 ends the list and 65534 in an entry's next field marks
 * it in use. The counters usedCount, nextUnused and freeListHead are changed in memory, with the
 * dirty state set first, and save() writes them back. init must run before open, which loads an
 * existing page from its header, or initFrom, which formats a new one. The code counts usedCount
 * as free records: allocation lowers it and free raises it.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileVersion;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.io.BufferedFileIO;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.BitVector;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class IndexedFileLayer extends AbstractFileLayer 
{
  private static Logger log;
  /**
   * getHeaderSize adds 4 to this, giving the 22 bytes that readHeader reads in one call; they end
   * exactly where the entry index starts at OFFSET_EXTENDED_INDEX.
   */
  public static final int FILE_HEADER_SIZE=18;
  /**
   * Records shorter than this go through largeRecordIO instead of the inherited readRecord and
   * writeRecord; see isSmallRecord.
   */
  public static final int LARGE_RECORD_THRESHOLD=4096;
  private static final int IO_BUFFER_SIZE=1024;
  
  /**
   * Compared with the unsigned 4-byte value at the start of the header; writeHeader stores it at
   * layerOffset.
   */
  private static final long MAGIC_NUMBER=4041733108L;
  
  /**
   * Header offsets relative to layerOffset, as parsed by readHeader: flag byte at 4, stored id as
   * 4 unsigned bytes at 6, record size at 10, then 2-byte fields for record count (14), used count
   * (16), next unused (18) and free list head (20); entries start at 22.
   */
  private static final int OFFSET_FLAGS=4;// dirty state
  private static final int OFFSET_DIRTY=5;

  private static final int OFFSET_VERSION=6;// stored id
  private static final int OFFSET_RECORD_SIZE=10;// record size
  private static final int OFFSET_RECORD_COUNT=14;// record count
  private static final int OFFSET_USED_COUNT=16;// number of used records
  private static final int OFFSET_NEXT_UNUSED=18;// next unused index
  private static final int OFFSET_FREE_LIST_HEAD=20;// free list head
  private static final int OFFSET_EXTENDED_INDEX=22;// start of the entry index
  
  private int recordSize;
  private int recordCount;
    
  /**
   * Bytes of entry index, 8 per record; dataStart is 22 plus this.
   */
  private int indexSize;  
  private int headerSize;
  private int pageSize;
  private int indexEnd;
  private int dataStart;
  /**
   * One working entry shared by read, write, free, store, insert and the free-list walks; each
   * loadEntry or loadEntryAt call overwrites it, so its contents hold only until the next such
   * call.
   */
  private ScratchEntry scratchEntry;
  /**
   * Magic value last read from the header; readHeader and isMagicValid compare it with
   * MAGIC_NUMBER.
   */
  private long baseOffset;
  private long storedId;
  /**
   * When set, entries live in extendedIndexBytes in memory and extendedIndexOffset returns array
   * positions instead of file positions; init clears it.
   */
  private boolean extendedIndex;
  private byte[] extendedIndexBytes;
  private ByteBuffer extendedIndexBuffer;

  /**
   * 8-byte buffer for one index entry moved through fileIO.
   */
  private byte[] entryBytes;
  private ByteBuffer entryBuffer;  
  
  /**
   * Holds one record; computeLayout sizes it to recordSize.
   */
  private byte[] recordBytes;
  private ByteBuffer recordBuffer;  
    
  private int fileId;
  private DataPageFile session;
  private byte[] headerBytes;
  private ByteBuffer headerBuffer;
  /**
   * Buffered IO for index entries; open and initFrom each create a new one.
   */
  private BufferedFileIO fileIO;
  private BufferedFileIO largeRecordIO;
  
  /**
   * Counted as free records: initFrom sets it to recordCount, allocateRecord lowers it, free and
   * insert raise it.
   */
  private int usedCount;
  /**
   * Lowest index never handed out; 65535 once every index has been handed out sequentially.
   */
  private int nextUnused;
  /**
   * Index of the first free entry, chained through ScratchEntry.next; 65535 means the list is
   * empty.
   */
  private int freeListHead;
  
  public IndexedFileLayer() throws FileLayerException
  { 
      
  }
  
  /**
   * Opens the file layer for use
   */
  @Override
  public synchronized void open(FileLayer s,FileVersion v) throws FileLayerException, DirtyException
  {
      // The session must be a DataPageFile; the cast throws ClassCastException otherwise.
      session=(DataPageFile)s;
      
      // Reopening with the same version does nothing; switching versions first writes back pending
      // counters if the header is dirty.
      if(isOpen())
      {
          if(this.version.equals(v)) return;
          else if(isDirtyHeader())save();          
      }
      
      // Throws unless the session's data file id equals the version's block count.
      checkVersion(session.getDataFileId(), v.getBlockCount());
      
      version=v;
      
      dataFile=session.getDataFile();
      // The page's byte position in the shared data file; every header, index and record offset
      // below is relative to it.
      layerOffset=session.getPageOffset(version.getStoredId());
      fileIO=new BufferedFileIO(dataFile,IO_BUFFER_SIZE);
      
      // readHeader must run before computeLayout, because the layout derives from recordSize and
      // recordCount read here; it throws DirtyException for a dirty page unless skipDirtyCheck is
      // set.
      readHeader();
      computeLayout();
      // Loaded after computeLayout has allocated extendedIndexBytes to the right length.
      if(extendedIndex)loadExtendedIndex();
      setOpen(true);      
  }
  
  /**
   * Inits layer for use with the specified page layer at the specified offset
   * The layer is initialized with usedCount equal to recordCount i.e. full
   */
  public synchronized void initFrom(FileVersion v,DataPageFile f,long offset,int size,int count) throws FileLayerException
  {
    boolean step=DataPageFile.singleStep;
    // Pending counters of the page held so far are written back before its fields are overwritten.
    if(hasUnsavedChanges())save();
    checkVersion(f.getDataFileId(), v.getBlockCount());
    
    // Buffers are zeroed so nothing from the previous page carries over; scratchEntry must already
    // exist, so init has to have run.
    if(recordBytes!=null)Arrays.fill(recordBytes, (byte)0);
    if(entryBytes!=null)Arrays.fill(entryBytes, (byte)0);
    if(extendedIndexBytes!=null)Arrays.fill(extendedIndexBytes, (byte)0);
    scratchEntry.reset();
    
    session=f;
    version=v;
    dataFile=f.getDataFile();
    layerOffset=offset;
    recordSize=size;
    recordCount=count;
    blockCount=version.getRecordLimit();
    // The page, and through the override below the session, is marked dirty before the header is
    // written.
    applyDirtyState(true);

    // Every index starts free: the sequential pointer is 0 and the free list is empty, so
    // allocations hand out 0, 1, 2 and so on in order.
    usedCount=recordCount;
    nextUnused=0;
    freeListHead=65535;
    
    fileIO=new BufferedFileIO(dataFile,IO_BUFFER_SIZE);
    // writeHeader needs version, recordSize, recordCount and the counters set above; computeLayout
    // then sizes the buffers for the new recordSize.
    writeHeader();
    computeLayout();
    setOpen(true);
    if(step)ScreenCounters.count++;
  }
  
  public synchronized boolean isFull()
  {
    return usedCount==recordCount;
  }
  
  public synchronized boolean isEmpty()
  {
    return usedCount==0;
  }
  
  /**
   * Reinits the full layer with a new record size and record count
   * */
  public synchronized void reinit(int size,int count) throws FileLayerException
  {
    checkOpen();
    // Only a page with every record free (usedCount equal to recordCount) may be reformatted, so
    // no allocated record is dropped by the new layout.
    if(!isFull())throw new FileLayerException(messages[32]);    
    initFrom(version,session,layerOffset,size,count);
  }
  
  /**
   * Reads the record of the specified entry into the buffer after
   * verifying that the entry is in use and belongs to this layer
   */
  public synchronized int read(BlockData entry,EntryVisitor v, boolean checkFlag,byte[] buffer,int recordOffset, int len) throws FileLayerException
  {
    checkOpen();
    checkEntry(entry);
    int index=entry.index;
    checkIndex(index);
    
    loadEntry(entry,scratchEntry);
    
    // 65534 in next marks an entry in use; a free entry holds a free-list link or 65535 instead,
    // and reading it is refused.
    if(scratchEntry.next!=65534)
    {
        throw new FileLayerException(messages[31]);
    }
    
    // With checkFlag set, the visitor must accept the record bound in the entry or the read is
    // refused.
    if(checkFlag)
    {
      if(!v.visit(scratchEntry.record))
      {
        throw new FileLayerException(messages[26]+entry.toString()+messages[20]+
                v.toString()+messages[23]+scratchEntry.record.toString()+
                messages[4]);
      }
    }
    
    // Example: recordCount 100, recordSize 512, index 2 gives layerOffset + 22 + 800 + 1024 =
    // layerOffset + 1846.
    long offset=recordOffset(index);
    
    // Records under 4096 bytes are read whole through largeRecordIO, then only len bytes are
    // copied out.
    if(isSmallRecord())
    {
        largeRecordIO.read(recordBuffer, offset);
        if(!DataPageFile.singleStep)
        {
            System.arraycopy(recordBytes, 0,buffer,recordOffset,len);
            return len;
        }
    }
    try
    {
        readRecord(recordBuffer,offset);
    }catch (IOException ioe)
    {
      throw new FileLayerException(messages[30],ioe);
    }
    // len must not exceed recordSize and buffer needs room from recordOffset on; otherwise
    // arraycopy throws IndexOutOfBoundsException.
    System.arraycopy(recordBytes, 0,buffer,recordOffset,len);
    return len;
  }
  
  /**
   * Decodes the entry at entry.index into 'into' after confirming the entry carries this page's
   * stored id; with an in-memory index it reads extendedIndexBytes, otherwise 8 bytes from file
   * position layerOffset + 22 + index*8.
   */
  public synchronized void loadEntry(BlockData entry,ScratchEntry into) throws FileLayerException
  {
    checkOpen();
    checkStoredId(version.getStoredId(), entry.storedId);
    if(extendedIndex)
    {
        into.read(extendedIndexBytes,(int)extendedIndexOffset(entry.index));
        if(!DataPageFile.singleStep)return;
    }
    fileIO.read(entryBuffer,extendedIndexOffset(entry.index));
    into.read(entryBytes, 0);
    return;
  }
  
  /**
   * Counterpart of loadEntry: encodes 'from' into the in-memory index, or into entryBytes written
   * to the entry's file position; it does not check the stored id.
   */
  public synchronized void saveEntry(BlockData entry,ScratchEntry from) throws FileLayerException
  {
      if(extendedIndex)
      {
          from.write(extendedIndexBytes,(int)extendedIndexOffset(entry.index));
          if(!DataPageFile.singleStep)return;
      }
      from.write(entryBytes, 0);
    try
    {
        fileIO.write(entryBuffer, extendedIndexOffset(entry.index));

    } catch (IOException e)
    {
        throw new FileLayerException(messages[3],e);
    }
  }
  
  /**
   * Used by free-list walks that know only an index; no stored id check, and from the file it
   * decodes with readNext rather than read.
   */
  private synchronized void loadEntryAt(int index,ScratchEntry into) throws FileLayerException
  {
      if(extendedIndex)
      {
          into.read(extendedIndexBytes,(int)extendedIndexOffset(index));
          if(!DataPageFile.singleStep)return;
      }
    fileIO.read(entryBuffer, extendedIndexOffset(index));
    into.readNext(entryBytes, 0);
  }
  
  /**
   * Allocates a record, stores the visitor binding and the in-use marker in its index entry, then
   * writes length bytes of buffer from offset into the record; the allocated index is returned in
   * entry.index.
   */
  public synchronized void write(
                                 BlockData entry,
                                 EntryVisitor v,
                                 byte[] buffer, int offset, int length) throws FileLayerException
  {
    checkOpen();
    checkStoredId(version.getStoredId(), entry.storedId);
    // Lengths up to recordSize are accepted; checkNotFull throws when usedCount is 0, the state in
    // which nothing is left to allocate.
    checkRecordSize(length);
    checkNotFull();
    // Marked dirty before allocateRecord changes the counters that save() writes back.
    applyDirtyState(true);
    int index=allocateRecord();
    entry.index=index;
    if(log.isDebugEnabled())
    {
      log.debug(messages[9]+
                index+messages[4]);
    }
    // bind the entry
    v.bind(scratchEntry.record);
    // Read and free check for this in-use marker.
    scratchEntry.next=65534;
    
    // The index entry is written before the record data.
    saveEntry(entry,scratchEntry);
    long position=recordOffset(index);
    if(log.isDebugEnabled())
    {
      log.debug(messages[13]+
          length+messages[12]+
          position+messages[11]+
          offset+messages[8]+
          buffer.length+messages[10]+recordBytes.length+messages[4]
          );
    }
    System.arraycopy(buffer, offset, recordBytes, 0, length);
    try
    {
        // Same routing as read: below 4096 bytes through largeRecordIO, otherwise writeRecord.
        if(isSmallRecord())
        {
            largeRecordIO.write(recordBuffer, position);
            if(!DataPageFile.singleStep)return;
        }
        writeRecord(recordBuffer,position);
    } catch (IOException e)
    {
      throw new FileLayerException(messages[7],e);
    }
    
  }
  
  /**
   * Returns the entry's record to the page by pushing its index onto the front of the free list,
   * clearing its bound record and raising usedCount.
   */
  public synchronized void free(BlockData entry,
                                EntryVisitor v,
                                int length) throws FileLayerException
  {
    checkOpen();
    checkStoredId(version.getStoredId(), entry.storedId);
    checkRecordSize(length);
    // checkNotEmpty throws when every record is already free.
    checkNotEmpty();
    applyDirtyState(true);
    
    int index=entry.index;
    loadEntry(entry,scratchEntry);
    
    // A null visitor skips the ownership check.
    if(v!=null)
    {
      if(!v.visit(scratchEntry.record))
      {
        throw new FileLayerException(messages[26]+entry.toString()+messages[20]+
                v.toString()+messages[23]+scratchEntry.record.toString()+
                messages[4]);
      }
    }
    
    // An entry without the in-use marker is refused unless skipDirtyCheck is set, so an index
    // already on the free list is not pushed a second time.
    if(!skipDirtyCheck && scratchEntry.next!=65534)
    {
      if(log.isDebugEnabled())
      {
        log.debug(messages[27]+scratchEntry);
      }
      throw new FileLayerException(messages[5]+
                                   index+
                                   messages[24]);
    }
    // Push to the front: with head 7, freeing index 3 stores next 7 in entry 3 and makes 3 the
    // head.
    scratchEntry.next=freeListHead;
    freeListHead=index;
    scratchEntry.record.reset();
    saveEntry(entry,scratchEntry);
    if(log.isDebugEnabled())
    {
      log.debug(messages[29]+
                index+messages[25]+
                version.getStoredId()+
                messages[28]+
                scratchEntry.next+
                messages[4]);
    }
    usedCount++;
  }
  
  public synchronized int getUsedCount()
  {
    return usedCount;
  }
  
  public synchronized int getRecordSize()
  {
    return recordSize;
  }
  
  public synchronized int getRecordCount()
  {
    return recordCount;
  }
  
  /**
   * Sets one bit per allocated record: all bits start set, indices from nextUnused upward are
   * cleared, then each index on the free list. Example: recordCount 5, nextUnused 3 and free list
   * 1 then 65535 leave bits 0 and 2 set.
   */
  public synchronized void markUsed(BitVector into) throws FileLayerException
  {
    boolean step=DataPageFile.singleStep;
    checkOpen();
    if(log.isDebugEnabled())log.debug(messages[40]+version.getStoredId()+messages[4]);
    if(into.size()<recordCount)into.resize(recordCount);

    into.clear();
    into.set(0, recordCount-1);
    // 65535 means every index has been handed out, so none is cleared here.
    if(nextUnused!=65535)
    {
      for(int i=nextUnused;i<recordCount;i++)into.unset(i);
    }
    // walk the free list
    int freePtr=freeListHead;
    while(freePtr!=65535)
    {
      into.unset(freePtr);
      final int index=freePtr;
      scratchEntry.reset();
      if(log.isDebugEnabled())log.debug(messages[39]+index+messages[4]);
      // Only the next link is needed to continue the walk.
      loadEntryAt(index,scratchEntry);
      freePtr=scratchEntry.next;
      if(step)break;
    }    
  }
  
  @Override
  public synchronized String toString()
  {
    boolean step=DataPageFile.singleStep;
    StringBuffer sb=new StringBuffer();
    sb.append(super.toString());
    sb.append(messages[45]).append(pageSize).append("\n");
    sb.append(messages[47]).append(recordSize).append("\n");
    sb.append(messages[42]).append(recordCount).append("\n");
    sb.append(messages[46]).append(dataStart).append("\n");
    sb.append(messages[41]).append(usedCount).append("\n");
    sb.append(messages[44]).append(nextUnused).append("\n");
    sb.append(messages[43]).append(freeListHead).append("\n");
    String s=sb.toString();
    if(ScreenCounters.count!=0)DataPageFile.singleStep=!step;
    return s;
  }
  
  public synchronized int getPageSize()
  {
    return pageSize;
  }
  
  public synchronized int getNextUnused()
  {
    return nextUnused;
  }

  public synchronized int getBlockCount()
  {
      if(version!=null)return version.getBlockCount();
      return -1;
  }
  
  /**
   * 22 bytes, the 18 of FILE_HEADER_SIZE plus 4, equal to OFFSET_EXTENDED_INDEX.
   */
  public static int getHeaderSize()
  {
      return FILE_HEADER_SIZE + 4;
  }
  
  /**
   * Header plus index, where records begin: fileSize(100) = 22 + 800 = 822, the same value
   * computeLayout gives dataStart.
   */
  public static int fileSize(int recordCount)
  {
      return getHeaderSize() + indexBytes(recordCount);
  }
  
  public static int indexBytes(int recordCount)
  {
      return recordCount*8;
  }
  
  
  /**
   * Writes computeDirtyValue() as a 4-byte int at OFFSET_FLAGS directly through dataFile rather
   * than the buffered fileIO.
   */
  @Override
  protected synchronized void updateDirtyField() throws FileLayerException
  {
      try
      {
          ByteCodec.writeInt(dirtyBytes, 0, computeDirtyValue());
          dataFile.write(dirtyBuffer, layerOffset+OFFSET_FLAGS);
          
      } catch (IOException e)
      {
          throw new FileLayerException(messages[0]);
      } catch (UtilException e)
      {
          throw new FileLayerException(messages[1]);
      }
  }
  
  /**
   * Reads back the same 4 bytes at OFFSET_FLAGS.
   */
  @Override
  protected synchronized int readDirtyField() throws FileLayerException
  {
      try
      {
          dataFile.read(dirtyBuffer, layerOffset+OFFSET_FLAGS);
          return ByteCodec.readInt(dirtyBytes, 0);
      } catch (IOException e)
      {
          throw new FileLayerException(messages[0]);
      } catch (UtilException e)
      {
          throw new FileLayerException(messages[1]);
      }
      
  }
  
  /**
   * Commit changes to disk 
   */
  @Override
  public synchronized void save() throws FileLayerException
  {
    // Nothing is written when hasUnsavedChanges is false.
    if(!hasUnsavedChanges())return;
        
    try
    {
      // Counters go out as 2-byte shorts at offsets 16, 18 and 20, the positions readHeader parses
      // them from.
      ByteCodec.writeShort(intBytes, 0, usedCount);
      writeRecord(intWriter, layerOffset+OFFSET_USED_COUNT);
      ByteCodec.writeShort(intBytes, 0, nextUnused);
      writeRecord(intWriter,layerOffset+OFFSET_NEXT_UNUSED);
      ByteCodec.writeShort(intBytes, 0, freeListHead);
      writeRecord(intWriter,layerOffset+OFFSET_FREE_LIST_HEAD);
      if(extendedIndex)writeRecord(extendedIndexBuffer, layerOffset+OFFSET_EXTENDED_INDEX);
      if(flushOnSave)dataFile.flush();
    } catch (UtilException e)
    {
      throw new FileLayerException(messages[16],e);
    } catch (IOException ioe)
    {
      throw new FileLayerException(messages[16],ioe);
    }
    // Dirty is cleared only after all writes succeeded; an exception above leaves it set.
    applyDirtyState(false);
  }
  
  /**
   * Throws when the two ints differ; open and initFrom compare the data file id with the version's
   * block count, checkEntry compares the block counts of version and entry.
   */
  private void checkVersion(int offset,int recordCount) throws FileLayerException
  {
    if(recordCount!=offset) throw new FileLayerException(messages[15]+
                                                         recordCount+messages[14]+offset);    
  }
  
  private void checkStoredId(long v1,long v2) throws FileLayerException
  {
    if(v2!=v1)throw new FileLayerException(messages[48]+v2+messages[14]+v1);    
  }
  
  private void checkIndex(int index) throws FileLayerException
  {
    if(index>=recordCount)throw new FileLayerException(messages[5]+
                                                    new Integer(index).toString()+
                                                    messages[6]+
                                                    (recordCount-1)+
                                                    messages[4]);
  }
  
  private void checkEntry(BlockData entry) throws FileLayerException
  {
    checkVersion(version.getBlockCount(), entry.blockCount);
    checkStoredId(version.getStoredId(), entry.storedId);    
  }
  
  private void checkRecordSize(int length) throws FileLayerException
  {
    if(length>recordSize)throw new FileLayerException(messages[37]+length+
                                                      messages[38]+recordSize);    
  }
  
  private void checkNotFull() throws FileLayerException
  {
    if(isEmpty())throw new FileLayerException(messages[22]); 
  }
  
  private void checkNotEmpty() throws FileLayerException
  {
    if(isFull())throw new FileLayerException(messages[35]+
                                             version.getStoredId()+
                                             messages[36]);
  }
  
  private void loadExtendedIndex() throws FileLayerException
  {
      try
      {
          readRecord(extendedIndexBuffer, layerOffset+OFFSET_EXTENDED_INDEX);
      } catch (IOException e)
      {
          throw new FileLayerException(messages[2],e);
      }
  }
  
  /**
   * Prefers the sequential pointer: nextUnused is returned and advanced, becoming 65535 after the
   * last index (recordCount 4 and nextUnused 3 return 3 and set 65535). Once it is 65535, the
   * free-list head is popped by reading its entry's next link.
   */
  private int allocateRecord() throws FileLayerException
  {
    boolean step=DataPageFile.singleStep;
    int result=nextUnused;
    
    if(nextUnused!=65535)
    {
      if(nextUnused+1==recordCount)
      {
        nextUnused=65535;
        if(!step)
        {
          usedCount--;
          return result;
        }
      }
      nextUnused++;
      if(!step)
      {
        usedCount--;
        return result;
      }
    }
    if(freeListHead==65535)
    {
      throw new FileLayerException(messages[33]);
    }
    result=freeListHead;
    loadEntryAt(result, scratchEntry);
    // An entry on the free list must not carry the in-use marker; if it does the allocation is
    // refused.
    if(scratchEntry.next==65534)
    {
      throw new FileLayerException(messages[34]);
    }
    freeListHead=scratchEntry.next;
    usedCount--;
    return result;
  }
  
  /**
   * Must run before open or initFrom: it creates scratchEntry and the 22-byte header buffer they
   * use and sets recordSize and recordCount to -1 until a header is read or written; size becomes
   * pageSize and count becomes fileId.
   */
  public synchronized void init(int size,int count)
  {
    extendedIndex=false;
    recordSize=-1;
    recordCount=-1;
    headerSize=IndexedFileLayer.getHeaderSize();
    pageSize=size;
    fileId=count;
    if(scratchEntry==null)scratchEntry=new ScratchEntry();
    scratchEntry.reset();
    headerBytes=new byte[headerSize];
    headerBuffer=ByteBuffer.wrap(headerBytes);
    
  }
  
  /**
   * Derives indexSize, indexEnd and dataStart from recordCount and sizes the shared buffers,
   * reallocating only when a length changes and zeroing them either way.
   */
  private void computeLayout() throws FileLayerException
  {
      indexSize=indexBytes(recordCount);
      indexEnd=fileSize(recordCount);
      // compute data start
      dataStart=OFFSET_EXTENDED_INDEX+indexSize;
      if(extendedIndex)
      {
          // 8 bytes per entry, so 100 records need an 800-byte in-memory index.
          if(extendedIndexBytes==null || extendedIndexBytes.length!=8*recordCount)
          {
              extendedIndexBytes=new byte[8*recordCount];
          }
          Arrays.fill(extendedIndexBytes, (byte)0);
          extendedIndexBuffer=ByteBuffer.wrap(extendedIndexBytes);
      }
      
      if(!extendedIndex || DataPageFile.singleStep)
      {
          if(entryBytes==null || entryBytes.length!=8)
          {
              entryBytes=new byte[8];          
          }
          Arrays.fill(entryBytes, (byte)0);
          entryBuffer=ByteBuffer.wrap(entryBytes);
      }
      
      if(recordBytes==null || recordBytes.length!=recordSize)
      {
          recordBytes=new byte[recordSize];          
      }
      Arrays.fill(recordBytes, (byte)0);
      recordBuffer=ByteBuffer.wrap(recordBytes);
      // create large record io buffer if needed
      if(isSmallRecord())
      {
          largeRecordIO=new BufferedFileIO(dataFile,
                  (recordSize>LARGE_RECORD_THRESHOLD)?recordSize:LARGE_RECORD_THRESHOLD);
      }
      
    }
  
  
  private boolean isSmallRecord()
  {
      return recordSize<LARGE_RECORD_THRESHOLD;
  }
  
  /**
   * Index 3 maps to byte 24 of extendedIndexBytes when the index is in memory, otherwise to file
   * position layerOffset + 22 + 24 = layerOffset + 46.
   */
  private long extendedIndexOffset(int index)
  {
      if(extendedIndex)return index*8;
      return layerOffset+(OFFSET_EXTENDED_INDEX+index*8);
  }
  
  private long recordOffset(int index)
  {
    return layerOffset+(dataStart+index*recordSize);
  }
  
  /**
   * Writes magic, dirty field, stored id, record size and then the 2-byte count fields at
   * layerOffset; initFrom calls it once all those fields are set.
   */
  private synchronized void writeHeader() throws FileLayerException
  {
    try
    {
      writeLongAt(MAGIC_NUMBER,layerOffset);
      updateDirtyField();
      ByteCodec.writeInt(dirtyBytes, 0, 0);
      dataFile.write(dirtyBuffer, layerOffset+OFFSET_DIRTY);
      ByteCodec.writeLong(longBytes, 0, version.getStoredId());
      writeRecord(longWriter, layerOffset+OFFSET_VERSION);
      ByteCodec.writeLong(longBytes, 0, (long)recordSize);
      writeRecord(longWriter, layerOffset+OFFSET_RECORD_SIZE);
      ByteCodec.writeShort(intBytes, 0, recordCount);
      writeRecord(intWriter, layerOffset+OFFSET_RECORD_COUNT);
      ByteCodec.writeShort(intBytes, 0, usedCount);
      writeRecord(intWriter, layerOffset+OFFSET_USED_COUNT);
      ByteCodec.writeShort(intBytes, 0, nextUnused);
      writeRecord(intWriter,layerOffset+OFFSET_NEXT_UNUSED);
      ByteCodec.writeShort(intBytes, 0, freeListHead);
      writeRecord(intWriter,layerOffset+OFFSET_FREE_LIST_HEAD);

    } catch (IOException e)
    {      
      throw new FileLayerException(messages[17],e);
    } catch (UtilException e)
    {
      throw new FileLayerException(messages[18],e);
    }
  }
  
  /**
   * Reads the whole header in one call and parses it; unless skipDirtyCheck is set it rejects a
   * wrong magic value, a dirty page and a stored id other than the version's.
   */
  private void readHeader() throws FileLayerException,DirtyException
  {
    try
    {
      readRecord(headerBuffer, layerOffset);
      baseOffset=ByteCodec.readUInt(headerBytes, 0);
      if(!skipDirtyCheck)
      {
          checkMagic(MAGIC_NUMBER,baseOffset);
      }
      // The flag byte goes to onStateChange before isDirtyHeader is consulted on the next line.
      onStateChange(ByteCodec.getByte(headerBytes, OFFSET_FLAGS));
      if(!skipDirtyCheck && isDirtyHeader())throw new DirtyException(messages[21],version);
      ByteCodec.readInt(headerBytes, OFFSET_DIRTY);
      storedId=ByteCodec.readUInt(headerBytes, OFFSET_VERSION);
      if(!skipDirtyCheck)
      {
        if(storedId!=version.getStoredId())
        {
          throw new FileLayerException(messages[19]+
                                       new Long(storedId).toString()+
                                       messages[20]+
                                       new Long(version.getStoredId()).toString()+
                                       messages[4]);                                     
        }
      }
      
      // Record size is read as 4 unsigned bytes; the counts are 2-byte shorts.
      recordSize=(int)ByteCodec.readUInt(headerBytes,OFFSET_RECORD_SIZE);
      recordCount=ByteCodec.readShort(headerBytes,OFFSET_RECORD_COUNT);
      
      usedCount=ByteCodec.readShort(headerBytes,OFFSET_USED_COUNT);
      nextUnused=ByteCodec.readShort(headerBytes,OFFSET_NEXT_UNUSED);
      freeListHead=ByteCodec.readShort(headerBytes, OFFSET_FREE_LIST_HEAD);
      
    } catch (UtilException e)
    {
      throw new FileLayerException(messages[2],e);
    } catch (IOException e)
    {
      throw new FileLayerException(messages[2],e);
    }
  }
  
  /**
   * Reports on the value last read by readHeader, which is not enforced when skipDirtyCheck is
   * set.
   */
  @Override
  public boolean isMagicValid()
  {
      return (baseOffset==MAGIC_NUMBER);
  }

  @Override
  public boolean isStoredIdValid()
  {
      return (storedId==version.getStoredId());
  }

  /**
   * Leaves nothing to allocate: usedCount 0, no sequential index and an empty free list; nothing
   * is written to disk here.
   */
  public void resetCounters()
  {
      usedCount=0;
      nextUnused=65535;
      freeListHead=65535;
  }
  
  /**
   * Setting dirty is passed on to the session; clearing it is not.
   */
  @Override
  protected void applyDirtyState(boolean value) throws FileLayerException
  {
      if(value)session.applyDirtyState(value);
      super.applyDirtyState(value);
  }
  
  /**
   * Only the value 1 is forwarded to the session.
   */
  @Override
  protected void onStateChange(int value) throws FileLayerException
  {
     if(value==1)session.onStateChange(value);
     super.onStateChange(value);
  }
  
  /**
   * The IO objects are closed after the superclass; largeRecordIO exists only once a layout with
   * records under 4096 bytes was computed.
   */
  @Override
  public void close() throws Exception
  {
      super.close();
     
      if(fileIO!=null)fileIO.close();
      if(largeRecordIO!=null)largeRecordIO.close();
  }
  
  /** Reads the location of the block record that owns entry into meter. */
  public synchronized void lookup(BlockData entry,JournalMeter meter) throws FileLayerException
  {
    loadEntry(entry,scratchEntry);
    scratchEntry.record.bind(meter.location);
  }

  /** Binds entry to the block record location in meter and marks it used. */
  public synchronized void store(BlockData entry,JournalMeter meter) throws FileLayerException
  {
    applyDirtyState(true);
    loadEntry(entry,scratchEntry);
    meter.location.bind(scratchEntry.record);
    scratchEntry.next=65534;
    saveEntry(entry,scratchEntry);
  }

  /** Puts entry on the free list in front of next, without the checks of free(). */
  public synchronized void insert(BlockData entry,EntryVisitor v,int next) throws FileLayerException
  {
    applyDirtyState(true);
    scratchEntry.reset();
    if(v!=null)v.bind(scratchEntry.record);
    // next is stored as given, so passing nextFreeSlot() keeps the existing list behind the entry;
    // the old entry is overwritten without an in-use check.
    scratchEntry.next=next;
    saveEntry(entry,scratchEntry);
    freeListHead=entry.index;
    usedCount++;
  }

  public synchronized int nextFreeSlot()
  {
    return freeListHead;
  }

  /** The page's place in its data file. */
  public synchronized FileVersion getKey()
  {
    return version;
  }

  /** Records that are free in the page. */
  public synchronized int getSize()
  {
    return usedCount;
  }

  /** The page tree set of the page: its record size. */
  public synchronized int getSetId()
  {
    return recordSize;
  }

  /** A page whose records are all free. */
  public synchronized boolean isRoot()
  {
    return usedCount==recordCount;
  }

  /** A page without free records stays out of the page tree's sets. */
  public synchronized boolean isPinned()
  {
    return usedCount==0;
  }

  /**
   * Text pieces concatenated into exception and log messages by index; the static initializer
   * fills them once.
   */
  private static final String[] messages=new String[49];
  
  static
  {
      messages[0]=decode("");
      messages[1]=decode("");
      messages[2]=decode("");
      messages[3]=decode("");
      messages[4]=decode("");
      messages[5]=decode("");
      messages[6]=decode("");
      messages[7]=decode("");
      messages[8]=decode("");
      messages[9]=decode("");
      messages[10]=decode("");
      messages[11]=decode("");
      messages[12]=decode("");
      messages[13]=decode("");
      messages[14]=decode("");
      messages[15]=decode("");
      messages[16]=decode("");
      messages[17]=decode("");
      messages[18]=decode("");
      messages[19]=decode("");
      messages[20]=decode("");
      messages[21]=decode("");
      messages[22]=decode("");
      messages[23]=decode("");
      messages[24]=decode("");
      messages[25]=decode("");
      messages[26]=decode("");
      messages[27]=decode("");
      messages[28]=decode("");
      messages[29]=decode("");
      messages[30]=decode("");
      messages[31]=decode("");
      messages[32]=decode("");
      messages[33]=decode("");
      messages[34]=decode("");
      messages[35]=decode("");
      messages[36]=decode("");
      messages[37]=decode("");
      messages[38]=decode("");
      messages[39]=decode("");
      messages[40]=decode("");
      messages[41]=decode("");
      messages[42]=decode("");
      messages[43]=decode("");
      messages[44]=decode("");
      messages[45]=decode("");
      messages[46]=decode("");
      messages[47]=decode("");
      messages[48]=decode("");
      // log is assigned after the messages are built and before any instance method can run.
      log=Logger.getLogger(IndexedFileLayer.class.getName());
  }
  
  // XOR-decodes an obfuscated string constant
  private static String decode(String s)
  {
      char[] chars=s.toCharArray();
      for(int i=0;i<chars.length;i++)
      {
          int key;
          // The key cycles through five values by position, so i = 7 uses the same key as i = 2.
          switch(i%5)
          {
              case 0:
                  key=24;
                  break;
              case 1:
                  key=69;
                  break;
              case 2:
                  key=12;
                  break;
              case 3:
                  key=95;
                  break;
              default:
                  key=107;
                  break;
          }
          chars[i]=(char)(chars[i]^key);
      }
      // intern() makes equal results share one String instance.
      return new String(chars).intern();
  }

}
