/*
 * Prunes stored backup increments for a host's active set across a list of named partitions,
 * freeing their files and quota and removing their records. doWork looks up the set, opens one
 * QuotaTracker for the whole run, and for each enabled partition acquires a file layer and then
 * repeatedly takes the set's last incremental on that partition until it finds a finished one or
 * none is left. Each unfinished incremental is either wiped whole (seed) or has its block index
 * entries journaled, after which its files are deleted. The helpers share state through the fields
 * partition, fileLayer, incremental and quota, so doWork must set them before calling any helper.
 */
package com.dalralin.backup.server.task.worker.prune;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.BlockIndexReader;
import com.dalralin.backup.server.filelayer.block.ChainNode;
import com.dalralin.backup.server.filelayer.journal.BlockJournal;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartitionPruneWorker extends TaskWorker {

    private static Logger log = Logger.getLogger(PartitionPruneWorker.class.getName());
    /**
     * Current partition, file layer and incremental for the pass in progress; the helpers read
     * these fields instead of taking parameters.
     */
    private Partition partition;
    private PartitionFileLayer fileLayer;
    private Host host;
    private Set set;
    private Incremental incremental;
    /**
     * Raw Vector whose elements are cast to String one by one in doWork.
     */
    private Vector partitionNames;
    /**
     * One tracker per doWork run; every deletion helper reports freed bytes to it, and it is
     * closed in doWork's outer finally.
     */
    private QuotaTracker quota;

    public PartitionPruneWorker(TaskSignal taskSignal, TaskRun taskRun, Vector partitionNames) {
        super(taskSignal, taskRun);
        this.partitionNames = partitionNames;
    }

    @Override
    public void doWork() throws ServerException, InterruptedException {
        int partitionCount = 0;
        try {

            try {
                this.host = this.taskRun.getHost();
                try {
                    // The set is always the host's active set, fetched through the peer client;
                    // both failure kinds are logged against this task run and rethrown as
                    // ServerException, so no partition is touched if the set cannot be read.
                    this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.host.getActiveSetID(), this.host);
                } catch (OMException e) {
                    ServerException ex = new ServerException(strings[37], e);
                    log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), ex.getMessage()));
                    throw ex;
                } catch (OMNotFoundException e) {
                    ServerException ex = new ServerException(strings[24] + this.host.getActiveSetID() + strings[14], e);
                    log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), ex.getMessage()));
                    throw ex;
                }

                // Closes any tracker left from an earlier doWork call on this worker before
                // replacing it.
                if (this.quota != null) {
                    this.quota.close();
                }

                this.quota = new QuotaTracker(this.taskSignal, this.set, true);
                this.taskSignal.checkInterrupt();
                Iterator iterator = this.partitionNames.iterator();

                while (iterator.hasNext()) {
                    String partitionName = (String) iterator.next();
                    this.taskSignal.checkInterrupt();

                    try {
                        try {
                            // A lookup error aborts the whole run, but a partition that is not
                            // found is only logged as a warning and skipped.
                            this.partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionName, this.host);
                        } catch (OMException e) {
                            throw new ServerException(strings[38] + partitionName + strings[8], e);
                        } catch (OMNotFoundException e) {
                            log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[29] + partitionName + strings[31] + strings[8]));
                            continue;
                        }

                        // Disabled partitions and those of unknown or unsupported type are skipped
                        // with only a debug message.
                        if (this.partition.isEnabled() && !this.partition.isUnknownUnsupportedType()) {
                            try {
                                this.fileLayer = FileLayerFactory.getInstance().getFileLayer(this.host, this.set, this.partition, false);
                            } catch (FileLayerException e) {
                                log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[23] + this.host.getActiveSetID() + "" + strings[33] + partitionName + strings[8]));
                                log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), e.getMessage()));
                                throw e;
                            }

                            boolean keepGoing = true;

                            // The cleaner runs before pruning on each eligible partition; anything
                            // it throws is swallowed so pruning still proceeds.
                            IncrementalCleaner incPrune = new IncrementalCleaner(this.taskSignal, this.taskRun, this.set, this.partition);
                            try {
                                incPrune.doWork();
                            } catch (Throwable t) {
                                // errors from the cleaner are ignored
                            }
                            int prunedIncrements = 0;
                            // The last incremental is queried again on every pass, after the
                            // previous one's record has been deleted; the loop ends at the first
                            // incremental reported finished or when the lookup throws
                            // OMNotFoundException.
                            do {
                                try {
                                    this.incremental = this.partition.getLastIncrementalForSet(this.set);
                                    if (this.incremental.isIncrementalFinished()) {
                                        keepGoing = false;
                                    }
                                    else {
                                        this.taskSignal.checkInterrupt();

                                        log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
                                                strings[30] + this.partition.getDevicePath() + strings[35] + this.incremental.getIncrementalID() + strings[8]));

                                        // if this is a seed incremental, erase the whole set on this
                                        // device

                                        if (this.incremental.isSeed()) {
                                            deleteIncrement();
                                            int rows = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doDeleteAllSetDevice(this.set, this.partition);
                                            log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[36] + rows + strings[27] + this.partition.getDevicePath() + strings[35] + this.incremental.getIncrementalID() + strings[8]).toString());

                                        }
                                        else
                                        {
                                            try {
                                                // Only the non-seed path opens the file layer,
                                                // because processIndexEntries needs it open to read
                                                // the block index and write the journal.
                                                this.fileLayer.open();
                                            } catch (FileLayerException e) {
                                                log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[25] + this.host.getActiveSetID() + "" + strings[33] + partitionName + strings[8]));
                                                throw e;
                                            }

                                            try {
                                                processIndexEntries();
                                            } catch (InvalidArgumentException e) {
                                                throw new ServerException(e);
                                            }

                                            if (log.isDebugEnabled()) {
                                                log.debug(strings[41]);
                                            }
                                            // Files are deleted only after the index entries have
                                            // been journaled; the incremental file goes first,
                                            // then the storage file.
                                            deleteIncrementalFile();
                                            if (log.isDebugEnabled())
                                                log.debug(strings[34]);

                                            deleteStorageFile();

                                            if (log.isDebugEnabled()) {
                                                log.debug(strings[28]);
                                            }
                                        }

                                        // Both paths finish by purging the incremental through the
                                        // cleaner and deleting its record; clearing the field
                                        // keeps a stale incremental from being used by the next
                                        // pass.
                                        IncrementalCleaner.purgeIncremental(this.taskSignal, this.taskRun, this.set, this.fileLayer.getDirectory(), this.incremental, this.quota);
                                        PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(this.incremental);
                                        this.incremental = null;
                                        prunedIncrements++;
                                    }
                                } catch (OMNotFoundException e) {
                                    keepGoing = false;
                                }
                            } while (keepGoing);

                            // A partition counts toward the logged total only if at least one
                            // incremental was pruned on it.
                            if (prunedIncrements > 0) {
                                ++partitionCount;
                            }
                        }
                        else {
                            if (log.isDebugEnabled())
                                log.debug(strings[32] + this.partition.getDevicePath() + strings[8]);
                        }
                    } finally {
                        // Runs for skipped and failed partitions alike; setting the field to null
                        // keeps the layer from being released a second time for a later partition.
                        if (this.fileLayer != null) {
                            FileLayerFactory.getInstance().releaseFileLayer(this.fileLayer);
                            this.fileLayer = null;
                        }

                    }
                }

                log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[26] + partitionCount + strings[39]));
            }
            catch (DirtyException ex) {
                if (log.isDebugEnabled())
                    log.debug(strings[40]);
                throw ex;
            } catch (ServerException ex) {
                if (log.isDebugEnabled())
                    log.debug(strings[40]);
                throw ex;
            }
        }
        finally {
            if (this.quota != null) {
                this.quota.close();
            }
        }
    }


    /**
     * Checks whether the file layer holds a file for the current incremental; processIndexEntries
     * uses it to choose between journaling and a plain purge.
     */
    private boolean isIncrementalPresent() throws ServerException {
        boolean present = this.fileLayer.hasIncrementalFile(this.incremental);
        return present;

    }

    /*
    * Internal helpers
    */
    private void finishFileLayer() throws ServerException {
        // Purges the index before the data files, charging both to the shared quota tracker.
        this.fileLayer.purgeIndex(this.taskRun, this.quota);
        this.fileLayer.purgeDataFiles(this.taskRun, this.quota);
    }

    /**
     * Builds the storage file name from the incremental's storage device name plus a fixed suffix,
     * inside the file layer's directory.
     */
    private void deleteStorageFile() throws ServerException {
        File f = null;
        String sf = null;
        try {
            f = new File(this.fileLayer.getDirectory(), this.incremental.getStorageDevName() + strings[19]);
        } catch (NullPointerException e) {
            throw new ServerException(strings[16], e);
        }

        // A missing storage file is logged and, unless IncrementalCleaner.flowFlag is set, the
        // method returns without error.
        if (!f.exists()) {
            log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[20] + f.getAbsolutePath() + strings[14]).toString());
            if (!IncrementalCleaner.flowFlag) {
                return;
            }
        }


        // Unlike deleteIncrementalFile, this deletion does not credit the quota tracker.
        if (!f.delete()) {
            throw new ServerException(strings[22] + f.getAbsolutePath() + strings[8]);
        }

        log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[21] + this.partition.getDevicePath() + strings[8]).toString());
    }

    private void deleteIncrementalFile() throws ServerException {
        File f = null;
        String sf = null;
        long fileBytes=0;

        try {
            // The incremental file is named from the incremental's file name plus its own fixed
            // suffix in the file layer's directory.
            f = new File(this.fileLayer.getDirectory(), this.incremental.getFileName() + strings[17]);
        } catch (NullPointerException e) {
            throw new ServerException(strings[16], e);
        }
        if (!f.exists()) {
            log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[13] + f.getAbsolutePath() + strings[14]).toString());
            if (!IncrementalCleaner.flowFlag) {
                return;
            }
        }

        // The length is read before deletion because it is the only record of the bytes freed;
        // once the file is gone File.length returns 0.
        fileBytes = f.length();


        if (!f.delete()) {
            throw new ServerException(strings[12] + f.getAbsolutePath() + strings[8]);
        }
        // Quota is credited only after the delete succeeds, so a failed delete leaves the tracker
        // unchanged.
        this.quota.freeBytes(fileBytes);
        log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[15] + this.partition.getDevicePath() + strings[18] + this.incremental.getIncrementalID() + strings[8]).toString());
    }

    /**
     * Used only for seed incrementals: removes both files, then purges index and data files for
     * the whole layer.
     */
    private void deleteIncrement() throws ServerException {
        deleteIncrementalFile();
        deleteStorageFile();
        finishFileLayer();
    }


    /**
     * Walks every block of the device index and journals each entry belonging to the current
     * incremental; with no incremental file present it purges index and data files instead and
     * returns.
     */
    private void processIndexEntries()
            throws ServerException, InterruptedException, InvalidArgumentException {
        // The flag is read once at entry, so a change during the walk does not affect this call.
        boolean stopEarly = IncrementalCleaner.flowFlag;
        BlockIndexReader indexReader = null;
        BlockJournal journal = null;
        long bytesFreed = 0L;
        long incID = this.incremental.getIncrementalID();
        long rEnt = 0;
        int bytesFreedTotal = 0;
        if (!isIncrementalPresent()) {
            this.finishFileLayer();
            return;
        }

        try {
            if (log.isDebugEnabled()) {
                log.debug(strings[1]);
            }
            indexReader = new BlockIndexReader(this.fileLayer);

            if (log.isDebugEnabled()) {
                log.debug(strings[0]);
            }
            journal = new BlockJournal(this.fileLayer);

            if (log.isDebugEnabled()) {
                log.debug(strings[5]);
            }
            // The block count comes from the index header; blocks are scanned from 0 up to one
            // below it.
            long numBlocksInDevice = indexReader.getHeader().getBlockCount();

            if (log.isDebugEnabled()) {
                log.debug(strings[4]);
            }
            // Sized to twice the entries per block, so with 64 entries per block the map starts
            // with capacity 128; the same map is passed to every findBlocks call.
            Map matchingBlocksByCheckSum = new HashMap(2 * indexReader.getEntriesPerBlock());

            for (long blockN=0; blockN<numBlocksInDevice; blockN++) {
                // Interrupt is checked once per block, so a cancelled task stops between blocks
                // rather than mid-block.
                taskSignal.checkInterrupt();

                // findBlocks returns how many entries of this block match the incremental ID and
                // places them in the map as ChainNode to BlockData pairs.
                rEnt = indexReader.findBlocks(blockN, incID, matchingBlocksByCheckSum);
                if (log.isDebugEnabled()) {
                    log.debug(strings[10] + blockN + strings[6] + rEnt + strings[8]);
                }
                if (rEnt > 0) {

                    Iterator it = matchingBlocksByCheckSum.keySet().iterator();
                    while (it.hasNext()) {
                        ChainNode cn = (ChainNode)it.next();
                        BlockData block = (BlockData)matchingBlocksByCheckSum.get(cn);
                        if (log.isDebugEnabled()) {
                            log.debug(strings[10] + blockN + strings[2] + block + strings[8]);
                        }
                        // Each matching block is journaled together with the offset taken from its
                        // chain node key.
                        journal.record(block, cn.getOffset());
                        if (stopEarly) {
                            break;
                        }
                    }

                }
                if (stopEarly) {
                    break;
                }
            }
        } finally {
            // Reader and journal are closed in separate try blocks so a failure closing one still
            // lets the other close, and close errors are only logged, never allowed to hide an
            // exception from the walk.
            try {
                if (indexReader != null){
                    indexReader.close();
                    if (log.isDebugEnabled()) {
                        log.debug(strings[11]);
                    }
                }
            } catch (Throwable t) {
                log.error(strings[3], t);
            }
            try {
                if (journal != null) {
                    journal.close();
                    if (log.isDebugEnabled()) {
                        log.debug(strings[9]);
                    }
                }
            } catch (Throwable t) {
                log.error(strings[7], t);
            }
        }
    }


    static {
        // Sized to 42 entries, matching the highest index, 41, used in this class.
        String str[] = new String[42];
        // encoded literals, each XOR-decoded with a repeating five-value key
        String[] encoded = {
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        for (int npad = 0; npad < encoded.length; npad++) {
            char[] decoded = encoded[npad].toCharArray();
            for (int len = 0; len < decoded.length; len++) {
                int rot;
                // The key value is chosen by the character's position modulo 5, so positions 0, 5,
                // 10 use the first value, positions 1, 6, 11 the second, and so on.
                switch(len % 5) {
                    case 0:
                        rot = 42;
                        break;
                    case 1:
                        rot = 124;
                        break;
                    case 2:
                        rot = 78;
                        break;
                    case 3:
                        rot = 7;
                        break;
                    default:
                        rot = 27;
                        break;
                }
                decoded[len] = (char) (decoded[len] ^ rot);
            }

            // Each result is interned and stored at the same index as its source entry.
            String ns = new String(decoded).intern();
            str[npad] = ns;
        }
        // The final field is assigned once, after every entry has been processed, so no other code
        // in the class can see a partly filled array.
        strings = str;
    }
    private static final String[] strings;
}
