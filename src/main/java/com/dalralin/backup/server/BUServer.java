/*
 * Runs the backup server in one of four roles and keeps that role in a static field that the rest
 * of the server reads through the is...Server tests. main sets the role from the first argument,
 * sets up log4j and registers the Bouncy Castle security provider. It then builds an ordered list
 * of parts, and which parts go on the list depends on the role. start and the shutdown hook's stop
 * share the started list, and both hold the object's lock.
 */
package com.dalralin.backup.server;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.web.WebServer;
import com.dalralin.backup.server.web.rpc.ClusterRpcServer;
import com.dalralin.backup.server.web.rpc.spapi.RpcServiceProviderApiServer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The server's start: takes its role from the start argument (control, worker or node; standalone when none
 * is given), starts the parts of that role in order and stops them in reverse from a shutdown hook.
 */
public class BUServer {
	private static Logger log = Logger.getLogger(BUServer.class);

	/** Opaque flag that the rest of the tree tests; it stays false. */
	public static boolean branchFlag = false;

	/**
	 * Role codes held in role; only the is...Server tests below compare against them.
	 */
	static final int STANDALONE = 0;
	static final int CONTROL = 1;
	static final int WORKER = 2;
	static final int CLUSTER_NODE = 3;

	/** This server's role; a server that is not part of a cluster is standalone. */
	static int role = STANDALONE;

	/** Sets this server's role from its name: control, worker or node; standalone when none is given. */
	public static void setRole(String name) {
		// main passes null when no argument is given, so no argument means standalone; names are
		// compared case-sensitively, so "Control" throws.
		if (name == null || name.equals("standalone")) {
			role = STANDALONE;
		} else if (name.equals("control")) {
			role = CONTROL;
		} else if (name.equals("worker")) {
			role = WORKER;
		} else if (name.equals("node")) {
			role = CLUSTER_NODE;
		} else {
			throw new IllegalArgumentException("Unknown server role " + name + ": give control, worker or node");
		}
	}

	private static final long PRODUCT_CODE = 3974885619L;

	/** A part of the server that the start brings up and the shutdown hook takes down. */
	interface Part {
		void start() throws Exception;

		void stop() throws Exception;
	}

	/**
	 * names and parts are parallel lists filled by add, so index i of one names the part at index
	 * i of the other; started holds indices into both, in the order their start was tried.
	 */
	private final List<String> names = new ArrayList<String>();
	private final List<Part> parts = new ArrayList<Part>();
	private final List<Integer> started = new ArrayList<Integer>();

	void add(String name, Part part) {
		names.add(name);
		parts.add(part);
	}

	/** Starts each part in order; a part that fails is logged and the start goes on. */
	public synchronized void start() {
		for (int i = 0; i < parts.size(); i++) {
			try {
				log.info("Starting " + names.get(i));
				// The index is recorded before the part's start runs, so a part that throws
				// halfway through still has its stop called at shutdown.
				started.add(i);
				parts.get(i).start();
				log.info("Started " + names.get(i));
			} catch (Throwable t) {
				// Throwable, not only Exception, is caught, so an Error from one part is logged
				// and the later parts still start.
				log.error("Could not start " + names.get(i), t);
			}
		}
	}

	/** Stops the parts whose start was tried, in reverse order. */
	public synchronized void stop() {
		// Walking started backwards stops the last part first: with database, settings and web
		// server started, the web server stops first and the database last.
		for (int i = started.size() - 1; i >= 0; i--) {
			String name = names.get(started.get(i));
			try {
				log.info("Stopping " + name);
				parts.get(started.get(i)).stop();
			} catch (Throwable t) {
				log.error("Could not stop " + name, t);
			}
		}
		// Clearing started makes a second stop, such as the hook running after an explicit stop,
		// do nothing.
		started.clear();
	}

	public static void main(String[] args) {
		// The role must be set first, because the is...Server tests below choose which parts are
		// added.
		setRole(args.length > 0 ? args[0] : null);
		// A log4j properties file named by the system property is used when one is given;
		// otherwise the basic console setup applies.
		String logConfig = System.getProperty("log4j.configuration");
		if (logConfig != null) {
			PropertyConfigurator.configure(logConfig);
		} else {
			BasicConfigurator.configure();
		}
		Security.addProvider(new BouncyCastleProvider());

		final BUServer server = new BUServer();
		// The database is added first, so it starts before every other part and stops after them.
		// If the lock-file check throws, the engine's start is skipped and the failure is only
		// logged.
		server.add("database", new Part() {
			public void start() throws Exception {
				DataEngine.checkLockFile();
				DataEngine.start();
			}

			public void stop() throws Exception {
				DataEngine.stop();
			}
		});
		server.add("settings", new Part() {
			public void start() {
				com.dalralin.backup.server.properties.PropertyConfigurator.initProperties();
			}

			public void stop() {
			}
		});
		server.add("licence manager", new Part() {
			public void start() {
				LicenseManager.getInstance();
			}

			public void stop() {
				LicenseManager.shutdown();
			}
		});
		server.add("task scheduler", new Part() {
			public void start() throws Exception {
				TaskScheduler.getInstance().start();
			}

			public void stop() {
				TaskScheduler.getInstance().shutdown();
			}
		});
		// Role table: standalone gets database, settings, licence manager, task scheduler, web
		// server and service-provider API server. Control adds the cluster RPC server and the
		// cluster monitor. Worker gets the first four and the cluster RPC server. A cluster node
		// gets the first four, the cluster RPC server and the web server.
		if (isClustered()) {
			final ClusterRpcServer clusterServer = new ClusterRpcServer();
			server.add("cluster RPC server", new Part() {
				public void start() throws Exception {
					clusterServer.start();
				}

				public void stop() {
					clusterServer.stop();
				}
			});
		}
		if (isControlServer()) {
			server.add("cluster monitor", new Part() {
				public void start() {
					ClusterMonitor.getInstance().start();
				}

				public void stop() {
					ClusterMonitor.getInstance().stop();
				}
			});
		}
		// a worker has no web settings, and only a standalone or control server has web-service settings
		// (PropertyConfigurator)
		if (!isWorkerServer()) {
			final WebServer webServer = new WebServer();
			server.add("web server", new Part() {
				public void start() throws Exception {
					webServer.start();
				}

				public void stop() {
					webServer.stop();
				}
			});
		}
		if (isStandaloneServer() || isControlServer()) {
			final RpcServiceProviderApiServer apiServer = new RpcServiceProviderApiServer();
			server.add("service-provider API server", new Part() {
				public void start() throws Exception {
					apiServer.start();
				}

				public void stop() throws Exception {
					apiServer.stop();
				}
			});
		}
		// The hook is registered before start, so a shutdown during startup still runs stop;
		// because both methods are synchronized, stop waits until start has returned.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		server.start();
		log.info(getServerTypeName() + " started");
	}

	/**
	 * The control and worker names come from ServerType; the other two roles use fixed text, since
	 * valueOf knows only those two types.
	 */
	static String getServerTypeName() {
		if (isControlServer()) {
			return ServerType.CONTROL_SERVER.toString();
		}
		if (isWorkerServer()) {
			return ServerType.WORKER_SERVER.toString();
		}
		return isClusterNode() ? "Cluster Node" : "Standalone Server";
	}

	public static String getServerTypeName(ServerType type) {
		return type.toString();
	}

	public static boolean isStandaloneServer() {
		return role == STANDALONE;
	}

	public static boolean isControlServer() {
		return role == CONTROL;
	}

	public static boolean isWorkerServer() {
		return role == WORKER;
	}

	public static boolean isClusterNode() {
		return role == CLUSTER_NODE;
	}

	/**
	 * True for control, worker and cluster node alike.
	 */
	public static boolean isClustered() {
		return role != STANDALONE;
	}

	/**
	 * getProductCode and getInstalledProductCode return the same constant.
	 */
	public static long getProductCode() {
		return PRODUCT_CODE;
	}

	public static long getInstalledProductCode() {
		return PRODUCT_CODE;
	}

	/**
	 * The edition and feature tests from here on return fixed values and read no state.
	 */
	public static boolean isStandardEdition() {
		return true;
	}

	public static boolean isAdvancedEdition() {
		return false;
	}

	public static boolean isDiskUsageBilledEdition() {
		return false;
	}

	public static boolean isDiskUsageLimitedEdition() {
		return false;
	}

	public static boolean allowsLicenseImport() {
		return true;
	}

	public static boolean useExtendedOptions() {
		return false;
	}

	public static boolean useHeapBasedCacheSize() {
		return false;
	}

	public static boolean isDefaultStorageEnabled() {
		return true;
	}

	public static boolean isStoragePoolChangeAllowed() {
		return false;
	}

	public static boolean isRemoteModeOne() {
		return false;
	}

	public static boolean isRemoteModeZero() {
		return true;
	}

	public static boolean isRetryEnabled() {
		return false;
	}
}
