/*
 * Pairs each archive format with a description, its writer class and its options; as with
 * DestinationType, each option's parameter name must match a field in the writer class.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.BooleanUIInputOption;
import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIInputOption;

import java.util.Arrays;
import java.util.List;

/**
 * The archive formats. The parameter name of each input option is the name of the field it sets in the format's
 * output stream class.
 */
public enum FileArchiveType {
	TAR("tar", TarArchiveOutputStream.class, new BooleanUIInputOption("tarUseCompression", "Compress (gzip)")),
	/**
	 * The zip level is picked from a select of 0 to 9, where tar has only a single yes-or-no
	 * option.
	 */
	ZIP("zip", ZipArchiveOutputStreamWrapper.class,
			new IntegerUISelectOption("zipCompressionLevel", "Compression level", 0, 9));

	private final String description;
	private final Class outputStreamClass;
	private final List inputOptions;

	/**
	 * Arrays.asList keeps the given order and gives a fixed-size list.
	 */
	FileArchiveType(String description, Class outputStreamClass, UIInputOption... inputOptions) {
		this.description = description;
		this.outputStreamClass = outputStreamClass;
		this.inputOptions = Arrays.asList(inputOptions);
	}

	public String getDescription() {
		return description;
	}

	public Class getOutputStreamClass() {
		return outputStreamClass;
	}

	public List getInputOptions() {
		return inputOptions;
	}
}
