/*
 * Turns the parameters of a WebRequest into a VolumesFilter that getVolumesFilter builds on first
 * use. The constructor keeps the request's Parameters and error table. validateVolumesFilter then
 * reads the module flag, the volume name, the storage pool and two sort fields. A pool given by
 * name is resolved through the storage pool peer client, and a failed lookup surfaces as a
 * WebException carrying one of two fixed messages.
 */
package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import org.apache.log4j.Logger;

public class VolumesFilterValidator {
	private static Logger logger = Logger.getLogger(VolumesFilterValidator.class.getName());
	/**
	 * Keys of the request parameters that validateVolumesFilter reads, each set once in the static
	 * block.
	 */
	public static final String VOLUME_NAME_FILTER_PARAM_NAME;
	public static final String STORAGE_POOL_NAME_FILTER_PARAM_NAME;
	public static final String CP_MODULE_ENABLED_FILTER_PARAM_NAME;
	public static final String ORDER_BY_COL_PARAM_NAME;
	public static final String ORDER_BY_DIR_PARAM_NAME;

	private VolumesFilter volumesFilter;
	private Volume volume;
	private WebRequest data;
	private Parameters params;
	private Errortable errors;
	/**
	 * Error texts for the storage pool lookup: index 0 when the named pool is not found, index 1
	 * for any other lookup failure.
	 */
	private static final String[] MESSAGES;

	static {
		ORDER_BY_DIR_PARAM_NAME = decode("");
		VOLUME_NAME_FILTER_PARAM_NAME = decode("");
		STORAGE_POOL_NAME_FILTER_PARAM_NAME = decode("");
		ORDER_BY_COL_PARAM_NAME = decode("");
		CP_MODULE_ENABLED_FILTER_PARAM_NAME = decode("");

		String[] decodedStrings = new String[2];
		decodedStrings[0] = decode("");
		decodedStrings[1] = decode("");
		MESSAGES = decodedStrings;
	}

	// Strings are stored XOR-encoded with a five-character key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 80;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 113;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Only captures the request; nothing is parsed until validateVolumesFilter or getVolumesFilter
	 * runs.
	 */
	public VolumesFilterValidator(final Volume volume, final WebRequest data) {
		this.volume = volume;
		this.data = data;
		this.params = data.getParameters();
		this.errors = data.getErrors();
	}

	/**
	 * Builds a fresh VolumesFilter on every call, replacing any earlier one, so calling it again
	 * re-reads the parameters.
	 */
	public void validateVolumesFilter() throws WebException {
		volumesFilter = new VolumesFilter();
		volumesFilter.setCpModuleEnabled(this.params.getBoolean(CP_MODULE_ENABLED_FILTER_PARAM_NAME));
		// The flag counts only when the parameter is present at all, which tells a missing value
		// apart from an explicit false.
		volumesFilter.setUseCpModuleEnabled(params.getString(CP_MODULE_ENABLED_FILTER_PARAM_NAME, null) != null);
		volumesFilter.setVolumeName(params.getString(VOLUME_NAME_FILTER_PARAM_NAME, null));

		// Parse the storage pool that was passed in, if available
		String tmpStoragePoolStr = params.getString(STORAGE_POOL_NAME_FILTER_PARAM_NAME, null);
		UUID sp = null;
		if (tmpStoragePoolStr != null) {
			try {
				// A well-formed UUID string is taken as the pool ID directly; any other text falls
				// through to a lookup by pool name.
				sp = UUID.fromString(tmpStoragePoolStr);
			} catch (UUIDFormatException e1) {
				// Not a UUID so convert it from the name
				try {
					sp = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient()
							.doGetByStoragePoolName(tmpStoragePoolStr).getStoragePoolID();
				} catch (OMException e) {
					// Each catch maps its own exception type to its own message, so a missing pool
					// and a failed lookup report differently.
					throw new WebException(MESSAGES[1], e);
				} catch (OMNotFoundException e) {
					throw new WebException(MESSAGES[0], e);
				}
			}
		}
		// Null when the parameter is absent.
		volumesFilter.setStoragePoolID(sp);

		// Missing sort parameters default to 0.
		volumesFilter.setOrderByCol(params.getInt(ORDER_BY_COL_PARAM_NAME, 0));
		volumesFilter.setOrderByDir(params.getInt(ORDER_BY_DIR_PARAM_NAME, 0));
	}

	/**
	 * Validates only on the first call; later calls return the same filter without reparsing, and
	 * any WebException from that first run propagates here.
	 */
	public VolumesFilter getVolumesFilter() throws WebException {
		if (volumesFilter == null) {
			validateVolumesFilter();
		}
		return volumesFilter;
	}

}
