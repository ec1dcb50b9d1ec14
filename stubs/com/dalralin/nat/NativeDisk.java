package com.dalralin.nat;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native (JNI) disk access library, which cannot be had. It reads the volumes
 * and mounts of this machine through java.nio.file.FileStore instead of the operating system's
 * disk calls.
 */
public class NativeDisk {
	public static final int TYPE_LOCAL = 1;
	public static final int TYPE_REMOTE = 2;
	public static final int TYPE_VIRTUAL = 3;

	private static final List<String> REMOTE_TYPES = Arrays.asList("nfs", "nfs4", "cifs", "smbfs", "smb3",
			"fuse.sshfs", "afs", "9p");
	private static final List<String> VIRTUAL_TYPES = Arrays.asList("proc", "sysfs", "devtmpfs", "devpts", "tmpfs",
			"ramfs", "cgroup", "cgroup2", "securityfs", "debugfs", "tracefs", "pstore", "bpf", "mqueue", "hugetlbfs",
			"configfs", "fusectl", "autofs", "binfmt_misc", "nsfs");

	private final String path;
	private final String device;
	private final long capacityBytes;
	private final long usageBytes;
	private final long freeBytes;
	private final int type;

	private NativeDisk(String path, FileStore store) throws IOException {
		this.path = path;
		this.device = store.name();
		this.capacityBytes = store.getTotalSpace();
		this.usageBytes = capacityBytes - store.getUnallocatedSpace();
		this.freeBytes = store.getUsableSpace();
		if (REMOTE_TYPES.contains(store.type())) {
			type = TYPE_REMOTE;
		} else if (VIRTUAL_TYPES.contains(store.type())) {
			type = TYPE_VIRTUAL;
		} else {
			type = TYPE_LOCAL;
		}
	}

	/** The roots of the file system and the mount point of each file store. */
	public static String[] listRoots() throws NativeException {
		Set<String> roots = new LinkedHashSet<String>();
		for (File root : File.listRoots()) {
			roots.add(root.getPath());
		}
		for (FileStore store : FileSystems.getDefault().getFileStores()) {
			// on Unix a store prints as "<mount point> (<name>)"
			String text = store.toString();
			String suffix = " (" + store.name() + ")";
			if (text.endsWith(suffix) && new File(text.substring(0, text.length() - suffix.length())).isDirectory()) {
				roots.add(text.substring(0, text.length() - suffix.length()));
			}
		}
		return roots.toArray(new String[roots.size()]);
	}

	/** The volume that holds the given path. */
	public static NativeDisk getVolume(String path) throws NativeException, VolumeNotFoundException {
		Path file;
		try {
			file = Paths.get(path);
		} catch (InvalidPathException e) {
			throw new VolumeNotFoundException(path);
		}
		if (!Files.exists(file)) {
			throw new VolumeNotFoundException(path);
		}
		try {
			return new NativeDisk(path, Files.getFileStore(file));
		} catch (IOException e) {
			throw new NativeException(path, e);
		}
	}

	public boolean isValid() {
		return capacityBytes > 0;
	}

	/** Whether the volume is a disk of this machine (not a network share or a memory file system). */
	public boolean isValidType() {
		return type == TYPE_LOCAL;
	}

	public String getPath() {
		return path;
	}

	public String getDevice() {
		return device;
	}

	public long getCapacityBytes() {
		return capacityBytes;
	}

	public long getUsageBytes() {
		return usageBytes;
	}

	public long getFreeBytes() {
		return freeBytes;
	}

	public int getType() {
		return type;
	}
}
