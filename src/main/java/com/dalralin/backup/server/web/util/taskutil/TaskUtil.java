/*
 * Base of the per-task form handlers. The constructor takes the request's parameters and its error
 * table, and every validate and load method in this hierarchy adds to that one table. The validate
 * methods read a parameter with -1 or null as default and flag it only when it is required. The
 * load methods fetch the object through the peer clients and, through handleErrors, stop with
 * WebDisplayErrorException once any error is recorded. Subclasses implement getTask, setTask,
 * validateTask and the template and permission methods; the other hooks do nothing by default.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.support.BackupObjectHolder;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

/**
 * Maps the option form of one task type to its Task and back: validates the form parameters,
 * builds the task from them, and puts a task's options back into the form.
 */
public abstract class TaskUtil {
	public static final String SET_ID_PARAM_NAME = "setId";
	public static final String MYSQL_INSTANCE_ID_PARAM_NAME = "mysqlInstanceId";
	public static final String MYSQL_INCREMENTAL_ID_PARAM_NAME = "mysqlIncrementalId";

	public static boolean controlFlag;

	protected String name;
	protected User user;
	protected Host host;
	protected BackupObjectHolder holder;
	protected WebRequest data;
	protected Parameters params;
	protected Errortable errors;
	protected long setID = -1;
	protected Set set;
	protected String mysqlInstanceID;
	protected long mysqlIncrementalID = -1;
	protected MYSQLInstance mysqlInstance;
	protected MYSQLIncremental mysqlIncremental;

	protected TaskUtil(String name, User user, Host host, BackupObjectHolder holder, WebRequest data) {
		this.name = name;
		this.user = user;
		this.host = host;
		this.holder = holder;
		this.data = data;
		// Parameters and errors are taken once here and shared, so errors from every step end up
		// in the request's own table.
		this.params = data.getParameters();
		this.errors = data.getErrors();
	}

	/** Reads the disk safe id; a missing id is an error only when it is required. */
	protected void validateSet(boolean required) {
		setID = params.getLong(SET_ID_PARAM_NAME, -1L);
		if (setID < 0 && required) {
			errors.addError(SET_ID_PARAM_NAME, "Choose a disk safe");
		}
	}

	/** Takes the given disk safe (the host's active one); a host without one is an error. */
	protected void verifySet(long setID) {
		// Unlike validateSet, the id comes from the caller rather than from the form, and a
		// negative one is always an error.
		this.setID = setID;
		if (setID < 0) {
			errors.addError(SET_ID_PARAM_NAME, "The host has no active disk safe");
		}
	}

	protected void loadSet() throws WebException, WebDisplayErrorException {
		// This is checked before any lookup, so a call without a valid id fails at once with this
		// message instead of the error table.
		if (setID < 0) {
			throw new WebDisplayErrorException("No disk safe given");
		}
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		} catch (OMNotFoundException e) {
			errors.addError(SET_ID_PARAM_NAME, "Disk safe " + setID + " not found");
			// The message is the whole error table, so earlier form errors are shown along with
			// this one.
			throw new WebDisplayErrorException(errors.toString());
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	protected void validateMYSQLInstance(boolean required) {
		mysqlInstanceID = params.getString(MYSQL_INSTANCE_ID_PARAM_NAME, null);
		if (mysqlInstanceID == null && required) {
			errors.addError(MYSQL_INSTANCE_ID_PARAM_NAME, "Choose a MySQL instance");
		}
	}

	protected void validateMYSQLIncremental(boolean required) {
		mysqlIncrementalID = params.getLong(MYSQL_INCREMENTAL_ID_PARAM_NAME, -1L);
		if (mysqlIncrementalID < 0 && required) {
			errors.addError(MYSQL_INCREMENTAL_ID_PARAM_NAME, "Choose a MySQL recovery point");
		}
	}

	protected void loadMYSQLInstance() throws WebException, WebDisplayErrorException {
		try {
			mysqlInstance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient()
					.doGetByPK(new UUID(mysqlInstanceID));
		} catch (UUIDFormatException e) {
			// A malformed id and a missing instance both become form errors. handleErrors below
			// then throws, and it also throws after a successful load when earlier errors exist.
			errors.addError(MYSQL_INSTANCE_ID_PARAM_NAME, "Not a MySQL instance id: " + mysqlInstanceID);
		} catch (OMNotFoundException e) {
			errors.addError(MYSQL_INSTANCE_ID_PARAM_NAME, "MySQL instance " + mysqlInstanceID + " not found");
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
		handleErrors();
	}

	/** Loads the MySQL recovery point of the loaded disk safe and MySQL instance. */
	protected void loadMYSQLIncremental() throws WebException, WebDisplayErrorException {
		try {
			// Needs loadSet and loadMYSQLInstance first: the recovery point is found in the disk
			// safe and the instance's partition, then the MySQL record that ties that point to the
			// instance is fetched.
			Incremental incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetByPK(mysqlIncrementalID, set, mysqlInstance.getPartition());
			mysqlIncremental = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient()
					.doGetByInstanceIncremental(mysqlInstance, incremental);
		} catch (OMNotFoundException e) {
			errors.addError(MYSQL_INCREMENTAL_ID_PARAM_NAME, "MySQL recovery point " + mysqlIncrementalID + " not found");
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
		handleErrors();
	}

	/** Shows the errors found so far. */
	protected void handleErrors() throws WebDisplayErrorException {
		// Does nothing while the table is empty, so it can be called after each step to stop at
		// the first one that fails.
		if (!errors.isEmpty()) {
			throw new WebDisplayErrorException(errors.toString());
		}
	}

	/** The worker server that holds the host's storage: the storage pool's node in a cluster, else this server. */
	protected WorkerServerClient getWorkerServerClient() throws WebException {
		try {
			// Each link from host to volume, storage pool and cluster node is checked before use;
			// any missing link, or a server that is not clustered, falls back to a new local
			// client.
			if (BUServer.isClustered() && host != null && host.getVolume().getStoragePool() != null
					&& host.getVolume().getStoragePool().getClusterNode() != null) {
				return host.getVolume().getStoragePool().getClusterNode().getWorkerServerClient();
			}
		} catch (ServerException e) {
			throw new WebException(e.getMessage(), e);
		}
		return new WorkerServerClientImpl();
	}

	public abstract Task getTask() throws WebException, WebDisplayErrorException;

	public abstract void setTask(Task task);

	public abstract void validateTask(boolean flag) throws WebException, WebDisplayErrorException;

	public void validateTaskIsPossible() throws WebException {
	}

	public void putTaskOptionsForTask(Task task) throws WebException {
	}

	public void putDefaultTaskOptions() throws WebException {
	}

	public void initTemplateForTask() throws WebException {
	}

	public abstract String getTaskOptionTemplateName();

	protected abstract int[] getRequiredPermissions();

	protected boolean isDefaultSave() {
		return true;
	}

	public boolean isMustSaveTask() {
		return false;
	}
}
