/*
 * Identifies a block-store location by host UUID, set number and partition device path, and works
 * as a value key: equals and hashCode both use exactly these three fields, so keys built from the
 * same host, set and partition match in hash-based collections. The fields can be reassigned
 * through setKey and copyFrom, so an instance held as a map or set key must not be changed while
 * stored there, or later lookups will miss it.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BlockKey {

    public BlockKey(UUID hostID, long setID, String partitionDevicePath) {
        this.hostId = hostID;
        this.setId = setID;
        this.devicePath = partitionDevicePath;
    }

    /**
     * Copies the field references, so the new key shares the same UUID and path objects as pid.
     */
    public BlockKey(BlockKey pid) {
        this(pid.hostId, pid.setId, pid.devicePath);
    }

    public BlockKey(Host host, Set set, Partition partition) {
        this(host.getHostID(), set.getSetID(), partition.getDevicePath());
    }

    /**
     * Overwrites all three parts at once, which changes what equals and hashCode return for this
     * instance.
     */
    public void setKey(UUID hostID, long setID, String partitionDevicePath) {
        this.hostId = hostID;
        this.setId = setID;
        this.devicePath = partitionDevicePath;
    }

    public void copyFrom(BlockKey pid) {
        setKey(pid.hostId, pid.setId, pid.devicePath);
    }

    public String getDevicePath() {
        return this.devicePath;
    }

    public UUID getHostId() {
        return this.hostId;
    }

    public long getSetId() {
        return this.setId;
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts instances of BlockKey or any subclass; null or an unrelated type gives false.
        if ((obj == null) || (!BlockKey.class.isAssignableFrom(obj.getClass()))) {
            return false;
        }
        BlockKey that = (BlockKey) obj;
        // EqualsBuilder compares the object fields with null handling, so two keys with null
        // hostId or null devicePath can still be equal.
        return new EqualsBuilder().append(this.hostId, that.hostId).append(this.setId, that.setId).append(this.devicePath, that.devicePath).isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal keys hash alike; hostId is
        // dereferenced directly here and must be non-null.
        return new HashCodeBuilder().append(this.hostId.hashCode()).append(this.setId).append(this.devicePath).toHashCode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // Lays out prefix, host, separator, set, separator, path, taking the prefix from entry 1
        // and both separators from entry 0.
        sb.append(decodedStrings[1]);
        sb.append(this.hostId);
        sb.append(decodedStrings[0]);
        sb.append(this.setId);
        sb.append(decodedStrings[0]);
        sb.append(this.devicePath);
        sb.append("");
        return sb.toString();
    }
    protected UUID hostId;
    protected long setId;
    protected String devicePath;
    private static final String[] decodedStrings;

    // Decodes the XOR-obfuscated string table.
    static {
        String[] strings = new String[2];
        int stringIndex = 0;
        int state = -1;
        String target = "";
        out:
        while (true) {
            char[] chars = target.toCharArray();
            boolean run = chars.length > 0;

            for (int pos = 0; run; run = (pos < chars.length)) {
                chars[pos] = (char) (chars[pos] ^ ((pos % 5) == 0 ? 36 : ((pos % 5) == 1 ? 11 : ((pos % 5) == 2 ? 77 : ((pos % 5) == 3 ? 91 : 45)))));
                pos++;
            }

            target = new String(chars);

            // Two passes fill the table in order: state -1 takes the default branch, storing entry
            // 0 and moving to index 1 and state 0; case 0 then stores entry 1 and leaves the loop.
            switch (state) {
                case 0:
                    strings[stringIndex] = target.intern();
                    break out;
                default:
                    strings[stringIndex] = target.intern();
                    state++;
                    stringIndex = 1;
                    target = "";
                    break;
            }
        }
        decodedStrings = strings;
    }
}
