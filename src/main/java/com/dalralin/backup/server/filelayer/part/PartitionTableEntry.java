/*
 * An immutable holder for one decoded entry. Only the first sector, the sector count and the
 * sector size can be read back; the indicator and CHS fields are stored but have no getters.
 */
package com.dalralin.backup.server.filelayer.part;

/**
 * One 16-byte entry of an MBR partition table: the boot indicator, the start and end as cylinder, head and
 * sector, the system (partition type) byte, the first sector and the length in sectors.
 */
public class PartitionTableEntry {
	private final short bootIndicator;
	private final long[] startChs;
	private final short systemIndicator;
	private final long[] endChs;
	private final Long firstSector;
	private final Long lengthInSectors;
	private final long sectorSize;

	public PartitionTableEntry(short bootIndicator, long[] startChs, short systemIndicator, long[] endChs,
			Long firstSector, Long lengthInSectors, long sectorSize) {
		this.bootIndicator = bootIndicator;
		this.startChs = startChs;
		this.systemIndicator = systemIndicator;
		this.endChs = endChs;
		this.firstSector = firstSector;
		this.lengthInSectors = lengthInSectors;
		this.sectorSize = sectorSize;
	}

	/**
	 * This unboxes the stored Long, so this getter and getLengthInSectors need an entry that was
	 * built with non-null values.
	 */
	public long getFirstSector() {
		return firstSector.longValue();
	}

	public long getLengthInSectors() {
		return lengthInSectors.longValue();
	}

	public long getSectorSize() {
		return sectorSize;
	}
}
