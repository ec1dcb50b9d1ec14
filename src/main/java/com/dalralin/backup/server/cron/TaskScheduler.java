/*
 * Schedules and dispatches server tasks through one shared instance that keeps six throttled task
 * queues. Each queue is fed by a FIFO wait list and drained by its own dispatcher thread. A task
 * first gets a persisted TaskRun, then either joins the wait list for its task type or, on a
 * control server, is handed to the worker cluster node that owns its host's storage. startTask
 * takes the host lock, records the task in runningTasks by run ID and starts it, while releaseTask
 * undoes those steps and frees the queue slot. start must run before dispatching; cancellation,
 * duplicate checks, shutdown and worker recovery all read runningTasks and the stopping and
 * acceptingTasks flags.
 */
package com.dalralin.backup.server.cron;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cron.client.HostLockManagerClientFactory;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.DeleteTask;
import com.dalralin.backup.server.task.HostInitTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SendEmailReportForHostTask;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Obtained only through getInstance, since the constructor is private; startThreads passes the
 * static instance to each dispatcher, so that field and this object are the same scheduler.
 */
public class TaskScheduler
        implements Scheduler {
    private static Logger log = Logger.getLogger(TaskScheduler.class.getName());

    /**
     * Maps a boxed Long run ID to the Task that startTask started. Entries are added just before
     * the task starts and removed by releaseTask. Lookups build a new Long of the same value,
     * which matches because Long compares by value.
     */
    private ConcurrentHashMap runningTasks;


    /**
     * Field names do not follow task type numbers: primary is type 0, secondary type 1, tertiary
     * type 4, quaternary type 2, quinary type 5 and senary type 3. getQueueForType, getQueue and
     * releaseQueueSlot all repeat this mapping, so a change must be made in all three.
     */
    private TaskQueue primaryQueue;

    private TaskQueue secondaryQueue;

    private TaskQueue tertiaryQueue;

    private TaskQueue quaternaryQueue;

    private TaskQueue quinaryQueue;

    private TaskQueue senaryQueue;


    /**
     * Wait lists hold tasks that enqueueTask has put but no dispatcher has taken yet. Each list
     * object also serves as the monitor that enqueueTask and cancelTask2 lock, so a cancel's drain
     * and refill never interleaves with a put.
     */
    private LinkedQueue primaryWaitList;

    private LinkedQueue secondaryWaitList;

    private LinkedQueue tertiaryWaitList;

    private LinkedQueue quaternaryWaitList;

    private LinkedQueue quinaryWaitList;

    private LinkedQueue senaryWaitList;


    /**
     * Each dispatcher is bound to one wait list and one throttled queue when startThreads creates
     * it; a field is replaced only when its thread is null or no longer alive.
     */
    private TaskThread primaryDispatcher;

    private TaskThread secondaryDispatcher;

    private TaskThread tertiaryDispatcher;

    private TaskThread quaternaryDispatcher;

    private TaskThread quinaryDispatcher;

    private TaskThread senaryDispatcher;

    /**
     * Created only by start on standalone or control servers, so it stays null on a worker and
     * every use of it checks for null.
     */
    private Cron cronThread;

    /**
     * Set by shutdownWithTimeout and cleared by start. While true, canAcceptTasks is false, so
     * startTask returns 3 and runLocally fails new runs with state 4.
     */
    private boolean stopping = false;


    /**
     * Lets callers pause intake without shutting down; canAcceptTasks combines it with stopping.
     */
    private AtomicBoolean acceptingTasks = new AtomicBoolean(true);
    /**
     * Read only when start creates the cron thread, so it must be set before start to have any
     * effect.
     */
    private boolean daemonMode = true;

    private static TaskScheduler instance = null;

    /**
     * Builds the map, the six queues and the six wait lists but starts no thread; start does that,
     * so tasks enqueued before start wait until dispatchers exist.
     */
    private TaskScheduler() {


        this.runningTasks = new ConcurrentHashMap();


        // Type 0 queue, with 20 passed as the count to ThrottledTaskQueue.
        this.primaryQueue = createQueue(0, strings[3], 20);

        // Type 1 and type 4 queues each get a count of 4; startThreads and getQueueLoad treat
        // these two as a pair that share one name and the limit 4.
        this.secondaryQueue = createQueue(1, strings[7], 4);

        this.tertiaryQueue = createQueue(4, strings[5], 4);

        // Quaternary is type 2 with a count of 2, quinary is type 5 with 2, and senary is type 3
        // with 3.
        this.quaternaryQueue = createQueue(2, strings[2], 2);

        this.quinaryQueue = createQueue(5, strings[4], 2);

        this.senaryQueue = createQueue(3, strings[6], 3);


        this.primaryWaitList = new LinkedQueue();

        this.secondaryWaitList = new LinkedQueue();

        this.tertiaryWaitList = new LinkedQueue();

        this.quaternaryWaitList = new LinkedQueue();

        this.quinaryWaitList = new LinkedQueue();

        this.senaryWaitList = new LinkedQueue();
    }

    /**
     * Every queue is a ThrottledTaskQueue; the type, name and count are passed through unchanged.
     */
    private TaskQueue createQueue(int queueType, String queueName, int count) {
        return new ThrottledTaskQueue(queueType, queueName, count);
    }


    /**
     * Synchronized so two concurrent calls cannot both see a dead dispatcher and start two
     * replacements. A dispatcher that is still alive is kept, so calling start after shutdown
     * restarts only the threads that have actually ended.
     */
    private synchronized void startThreads() {
        if ((this.primaryDispatcher == null) || (!this.primaryDispatcher.isAlive())) {
            this.primaryDispatcher = new TaskThread(instance, this.primaryWaitList, this.primaryQueue);
            this.primaryDispatcher.setName(strings[111]);
            this.primaryDispatcher.start();
            if (log.isDebugEnabled()) {
                log.debug(strings[120]);
            }
        }
        if ((this.secondaryDispatcher == null) || (!this.secondaryDispatcher.isAlive())) {
            // Unlike the plain TaskThread dispatchers, the type 1 dispatcher also gets the type 4
            // queue, with the same name and limit 4 that getQueueLoad passes to hasRoomFor. The
            // two queues are therefore throttled together.
            this.secondaryDispatcher = new QueueDispatchThread(instance, this.secondaryWaitList, this.secondaryQueue, this.tertiaryQueue, strings[7], 4);

            this.secondaryDispatcher.setName(strings[115]);
            this.secondaryDispatcher.start();
            if (log.isDebugEnabled()) {
                log.debug(strings[112]);
            }
        }
        if ((this.tertiaryDispatcher == null) || (!this.tertiaryDispatcher.isAlive())) {
            // Mirror of the type 1 dispatcher: it drains the type 4 wait list and is given the
            // type 1 queue as its partner.
            this.tertiaryDispatcher = new QueueDispatchThread(instance, this.tertiaryWaitList, this.tertiaryQueue, this.secondaryQueue, strings[7], 4);

            this.tertiaryDispatcher.setName(strings[116]);
            this.tertiaryDispatcher.start();
            if (log.isDebugEnabled()) {
                log.debug(strings[109]);
            }
        }
        if ((this.quaternaryDispatcher == null) || (!this.quaternaryDispatcher.isAlive())) {
            this.quaternaryDispatcher = new TaskThread(instance, this.quaternaryWaitList, this.quaternaryQueue);
            this.quaternaryDispatcher.setName(strings[114]);
            this.quaternaryDispatcher.start();
            if (log.isDebugEnabled()) {
                log.debug(strings[110]);
            }
        }
        if ((this.quinaryDispatcher == null) || (!this.quinaryDispatcher.isAlive())) {
            this.quinaryDispatcher = new TaskThread(instance, this.quinaryWaitList, this.quinaryQueue);
            this.quinaryDispatcher.setName(strings[117]);
            this.quinaryDispatcher.start();
            if (log.isDebugEnabled()) {
                log.debug(strings[113]);
            }
        }
        if ((this.senaryDispatcher == null) || (!this.senaryDispatcher.isAlive())) {
            this.senaryDispatcher = new TaskThread(instance, this.senaryWaitList, this.senaryQueue);
            this.senaryDispatcher.setName(strings[119]);
            this.senaryDispatcher.start();
            if (log.isDebugEnabled()) {
                log.debug(strings[118]);
            }
        }
    }


    /**
     * Lazy, synchronized singleton creation; the first caller builds the queues and wait lists.
     */
    public static synchronized TaskScheduler getInstance() {
        if (instance == null) instance = new TaskScheduler();
        return instance;
    }

    /**
     * Returns every run in run state 2, the state TaskRun is created with and that enqueueTask
     * sets, paged from offset 0 with no practical limit. When the peer client reports nothing
     * found, an empty Records is returned instead; other OMExceptions propagate to start.
     */
    private Records loadRunningTaskRuns()
            throws OMException {
        try {
            return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doGetAllByRunState(2, 0, Integer.MAX_VALUE);
        }
        catch (OMNotFoundException onf) {
            if (log.isDebugEnabled()) {
                log.debug(strings[108]);
            }
        }
        return new Records();
    }

    /**
     * Re-dispatches runs that were in state 2 when the previous process stopped. Each run gets two
     * log entries at level 30000 and then goes through runTask with the blocking flag set. A
     * throwing runTask fails the run with state -1 after critical cleanup. An exception from
     * appendLogMessage is not caught here and ends the loop.
     */
    private void resumeTaskRuns(Collection<TaskRun> runs)
            throws OMException {
        for (Iterator iterator = runs.iterator(); iterator.hasNext(); ) {
            TaskRun run = (TaskRun) iterator.next();
            if (run.getHost() != null) {
                log.warn(strings[79] + run.getHost().getHostName() + strings[84] + run.getHost().getHostID() + strings[133] + run.getTask().getTaskType() + strings[132] + strings[136] + strings[9] + run.getTaskRunID() + "");
            } else {
                log.warn(strings[135] + run.getTask().getTaskType() + strings[132] + strings[136] + strings[9] + run.getTaskRunID() + "");
            }
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[137]);

            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[139]);

            try {
                // runTask passes true, so a local re-dispatch skips duplicate rejection and a
                // worker re-dispatch skips host locking.
                runTask(run.getTask(), run);
            } catch (Exception ex) {
                if (run.getHost() != null) {
                    log.error(strings[131] + run.getHost().getHostName() + strings[84] + run.getHost().getHostID() + strings[82] + run.getTask().getTaskType() + strings[11] + strings[9] + run.getTaskRunID() + "");
                } else {
                    log.error(strings[138] + run.getTask().getTaskType() + strings[11] + strings[9] + run.getTaskRunID() + "");
                }
                failTaskRun(run, run.getTask(), true, -1, Level.WARN, strings[134] + run.getTaskRunID() + "");
            }
        }
    }

    /**
     * Unfinished runs whose state is -1; like the other loaders, not-found becomes an empty
     * Records.
     */
    private Records loadUnfinishedTaskRuns()
            throws OMException {
        try {
            return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doGetAllUnfinishedByState(-1, 0, Integer.MAX_VALUE);
        }
        catch (OMNotFoundException onf) {
            if (log.isDebugEnabled()) {
                log.debug(strings[91]);
            }
        }
        return new Records();
    }

    /**
     * Unfinished runs in state 4, the state used here for refused or cancelled runs.
     */
    private Records loadQueuedTaskRuns()
            throws OMException {
        try {
            return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doGetAllUnfinishedByState(4, 0, Integer.MAX_VALUE);
        }
        catch (OMNotFoundException onf) {
            if (log.isDebugEnabled()) {
                log.debug(strings[166]);
            }
        }
        return new Records();
    }

    /**
     * Runs in run state 0.
     */
    private Records loadPendingTaskRuns()
            throws OMException {
        try {
            return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doGetAllByRunState(0, 0, Integer.MAX_VALUE);
        }
        catch (OMNotFoundException onf) {
            if (log.isDebugEnabled()) {
                log.debug(strings[18]);
            }
        }
        return new Records();
    }

    /**
     * Runs in run state 8, the state killTask writes at shutdown, so tasks killed then are picked
     * up here on the next start.
     */
    private Records loadCleanupTaskRuns()
            throws OMException {
        try {
            return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doGetAllByRunState(8, 0, Integer.MAX_VALUE);
        }
        catch (OMNotFoundException onf) {
            if (log.isDebugEnabled()) {
                log.debug(strings[0]);
            }
        }
        return new Records();
    }

    /**
     * Re-dispatches every leftover non-running run in cleanup mode. Each run gets two log entries
     * at level 30000, the task is flagged with setRunCleanup(true), and it goes through runTask.
     * If dispatch throws, a third log entry is appended and the run is saved with state -1; no
     * critical cleanup is done on this path.
     */
    private void cleanupTaskRuns(Collection<TaskRun> runs)
            throws OMException {
        for (Iterator iterator = runs.iterator(); iterator.hasNext(); ) {
            TaskRun run = (TaskRun) iterator.next();
            if (run.getHost() != null) {
                log.warn(strings[79] + run.getHost().getHostName() + strings[84] + run.getHost().getHostID() + strings[85] + run.getTask().getTaskType() + strings[77] + strings[78] + strings[9] + run.getTaskRunID() + "");
            } else {
                log.warn(strings[75] + run.getTask().getTaskType() + strings[77] + strings[78] + strings[9] + run.getTaskRunID() + "");
            }
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[74]);

            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[80]);

            Task task = run.getTask();

            // The flag must be set before runTask, because runOnWorker forwards
            // task.isRunCleanup() to the worker when it queues the task.
            task.setRunCleanup(true);
            try {
                runTask(task, run);
            } catch (Exception ex) {
                if (run.getHost() != null) {
                    log.error(strings[81] + run.getHost().getHostName() + strings[84] + run.getHost().getHostID() + strings[82] + run.getTask().getTaskType() + strings[11] + strings[9] + run.getTaskRunID() + "");
                } else {
                    log.error(strings[76] + run.getTask().getTaskType() + strings[11] + strings[9] + run.getTaskRunID() + "");
                }
                PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[83]);

                run.setRunState(-1);
                run.save();
            }
        }
    }

    /**
     * Expects one scheduled task with flag 2 for each class in the list. The first match of a
     * class removes that class, so later scheduled tasks of the same class are skipped. Enabled
     * matches are run, and disabled matches still count as found. For example, if only a
     * LogCleanupTask is found, SystemQuotaCheckTask stays in the list and is logged as an error at
     * the end.
     */
    private void startDefaultScheduledTasks() {
        ArrayList classes = new ArrayList();
        classes.add(SystemQuotaCheckTask.class);


        classes.add(LogCleanupTask.class);
        try {
            Collection<ScheduledTask> tasks = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient()
                    .doGetByFlags(2, 0, Integer.MAX_VALUE);
            for (Iterator iterator = tasks.iterator(); iterator.hasNext(); ) {
                ScheduledTask task = (ScheduledTask) iterator.next();
                try {
                    // remove returns false for a class that is not listed or was already matched,
                    // so only the first scheduled task per class is acted on.
                    if (!classes.remove(task.getTask().getClass())) {
                        continue;
                    }
                    if (task.isEnabled()) {
                        runScheduledTask(task);
                        log.info(strings[94] + task.getScheduledTaskName());
                    } else {
                        log.info(task.getScheduledTaskName() + strings[93]);
                    }
                } catch (OMException ex) {
                    log.error(strings[95] + task.getScheduledTaskName() + "", ex);
                }
                // Stops reading the result once both classes have been matched.
                if (classes.isEmpty()) break;
            }
        } catch (OMException ex) {
            log.error(strings[92], ex);
        } catch (OMNotFoundException ex) {
            log.error(strings[92], ex);
        } catch (CronException ex) {
            log.error(strings[92], ex);
        }

        for (Iterator iterator = classes.iterator(); iterator.hasNext(); ) {
            Class c = (Class) iterator.next();
            log.error(strings[96] + c);
        }
    }

    /**
     * Synchronized with shutdownWithTimeout. The order matters: dispatchers start before recovery,
     * so re-dispatched runs have consumers. Leftover runs are cleaned up before running runs are
     * resumed, and the cron thread and default scheduled tasks come last, after recovery has
     * finished.
     */
    public synchronized void start()
            throws Exception {
        // Clearing stopping reopens canAcceptTasks, which startTask and runLocally check for the
        // runs re-dispatched below.
        this.stopping = false;


        if ((BUServer.isStandaloneServer()) || (BUServer.isControlServer()) || (BUServer.isWorkerServer())) {
            // waitForTasksToStop sets a kill on the global signal during shutdown, so it is reset
            // here before new dispatchers and tasks start.
            TaskSignal.getGlobalTaskSignal().reset();
            instance.startThreads();
        }

        // Only a control server starts the per-worker node starters.
        if (BUServer.isControlServer()) {
            startClusterNodeThreads();
        }

        // Only standalone and control servers own the run records, so only they recover runs and
        // run the cron thread; workers receive tasks from the control server instead.
        if ((BUServer.isStandaloneServer()) || (BUServer.isControlServer())) {
            // Runs in states 0, 8, 4 and unfinished -1 are pooled and all go through cleanup. Runs
            // in state 2 are kept apart because they are resumed without the cleanup flag.
            Records allRuns = new Records();

            Records runningRuns = new Records();

            allRuns.addAll(loadPendingTaskRuns());

            allRuns.addAll(loadCleanupTaskRuns());

            allRuns.addAll(loadQueuedTaskRuns());

            allRuns.addAll(loadUnfinishedTaskRuns());



            runningRuns.addAll(loadRunningTaskRuns());
            if (log.isDebugEnabled()) {
                if (!allRuns.isEmpty()) {
                    log.debug(strings[30]);
                } else {
                    log.debug(strings[33]);
                }
            }
            cleanupTaskRuns(allRuns);
            if (log.isDebugEnabled()) {
                if (!runningRuns.isEmpty()) {
                    log.debug(strings[32]);
                } else {
                    log.debug(strings[36]);
                }
            }
            resumeTaskRuns(runningRuns);
            if (log.isDebugEnabled()) {
                log.debug(strings[34]);
            }

            // The cron thread is told this scheduler so it can submit scheduled runs. setDaemon
            // has to come before start, because Thread rejects the call once the thread is alive.
            this.cronThread = new Cron(this, 2);
            this.cronThread.setName(strings[31]);
            this.cronThread.setDaemon(this.daemonMode);
            this.cronThread.start();
            if (log.isDebugEnabled()) {
                log.debug(strings[35]);
            }
            startDefaultScheduledTasks();
        }

    }

    /**
     * Only asks a live thread to stop and does not wait for it to end.
     */
    private void stopThread(TaskThread thread) {
        if ((thread != null) && (thread.isAlive())) {
            thread.requestStop();
        }
    }

    /**
     * All six dispatchers are asked to stop first so no further queued task is started. The cron
     * shutdown and wake-up follow so the cron thread can end and be joined later in
     * shutdownWithTimeout.
     */
    private void stopAllThreads() {
        stopThread(this.primaryDispatcher);
        stopThread(this.secondaryDispatcher);
        stopThread(this.tertiaryDispatcher);
        stopThread(this.quaternaryDispatcher);
        stopThread(this.quinaryDispatcher);
        stopThread(this.senaryDispatcher);


        Cron.shutdown();

        stopCronThread();
    }

    /**
     * Final report after the shutdown wait. Each task still alive is logged, and a second line is
     * written when that task's own signal was never set. Returns whether any task was still alive.
     */
    private boolean hasAliveTasks() {
        boolean hasAliveTask = false;
        Task[] tasks = getRunningTasks();
        for (int i = tasks.length - 1; i >= 0; i--) {
            Task t = tasks[i];
            if ((t != null) && (t.isAlive())) {
                hasAliveTask = true;
                TaskSignal signal = t.getSignal();
                log.error(strings[88] + t.getTaskName() + strings[86] + t.getTaskRunID() + strings[90]);

                if ((signal != null) && (!signal.isSignalSet())) {
                    log.error(strings[89] + t.getTaskName() + strings[86] + t.getTaskRunID() + strings[87]);
                }
            }
        }

        return hasAliveTask;
    }

    /**
     * With isShutdown true, every alive task is sent a kill again on each call. Null entries are
     * only logged. The boolean result drives the polling loop in waitForTasksToStop.
     */
    private boolean killAliveTasks(boolean isShutdown) {
        boolean hasAliveTask = false;
        Task[] tasks = getRunningTasks();
        for (int i = tasks.length - 1; i >= 0; i--) {
            Task t = tasks[i];
            if (t != null) {
                if (t.isAlive()) {
                    hasAliveTask = true;
                    if (isShutdown) {
                        killTask(t);
                    }
                }
            } else {
                log.error(strings[130]);
            }
        }
        return hasAliveTask;
    }

    /**
     * A null task or a task without a signal is logged and left alone. Otherwise the run state is
     * set to 8 before the kill is signalled, so loadCleanupTaskRuns finds the run on the next
     * start. A failure to write the state is logged only at debug, and the kill is still sent.
     */
    private void killTask(Task task) {
        if (task == null) {
            log.error(strings[14]);
            return;
        }
        TaskSignal signal = task.getSignal();
        if (signal == null) {
            log.error(strings[15] + task.getTaskName() + strings[13] + task.getTaskRunID() + strings[17]);

            return;
        }

        try {
            task.getTaskRun().updateRunState(8);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(strings[12] + task.getTaskRunID() + strings[11]);
            }
        }


        signal.setSigKill(strings[16]);
    }

    /**
     * Sets a kill on the global signal, kills each running task once, then polls in 5000 ms steps
     * while any task is alive. For millis 12000, timeLeft goes 12000, 7000, 2000 and -3000, so
     * there are up to three sleeps, about 15000 ms. A millis of 0 or less skips the wait.
     */
    private void waitForTasksToStop(int millis)
            throws InterruptedException {
        int sleepPeriod = 5000;
        int timeLeft = millis;

        TaskSignal.getGlobalTaskSignal().setSigKill(strings[16]);
        Task[] tasks = getRunningTasks();
        for (int i = tasks.length - 1; i >= 0; i--) {
            killTask(tasks[i]);
        }

        while (timeLeft > 0) {
            if (killAliveTasks(true)) {
                Thread.sleep(sleepPeriod);
                timeLeft -= sleepPeriod;
            }
            else {
                break;
            }

        }

        // Called only for its logging of tasks that outlived the wait.
        hasAliveTasks();
    }

    /**
     * Starts one starter thread per worker cluster node without waiting. Each starter is given the
     * shared Vector it is added to. A not-found result means there are no workers and nothing is
     * started; other OMExceptions are logged.
     */
    public void startClusterNodeThreads() {
        Vector clusterNodeTaskStarters = new Vector();
        Thread taskStarter = null;
        try {
            for (Iterator iterator = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient()
                    .doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE).iterator(); iterator.hasNext(); ) {
                ClusterNode clusterNode = (ClusterNode) iterator.next();
                taskStarter = ClusterNodeTaskStarter.createStarter(clusterNode, clusterNodeTaskStarters);
                clusterNodeTaskStarters.add(taskStarter);
                taskStarter.start();
            }
        } catch (OMException ex) {
            log.error(strings[37] + ServerType.WORKER_SERVER + strings[38], ex);
        } catch (OMNotFoundException omnf) {
        }
    }

    /**
     * Same as startClusterNodeThreads but with waiting starters, and it returns only when the
     * shared Vector is empty. shutdownWithTimeout calls it on a control server after local tasks
     * have stopped.
     */
    public void startClusterNodeThreadsAndWait() {
        Vector clusterNodeTaskStarters = new Vector();
        Thread taskStarter = null;
        try {
            for (Iterator iterator = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient()
                    .doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE).iterator(); iterator.hasNext(); ) {
                ClusterNode clusterNode = (ClusterNode) iterator.next();
                taskStarter = ClusterNodeTaskStarter.createWaitingStarter(clusterNode, clusterNodeTaskStarters);
                clusterNodeTaskStarters.add(taskStarter);
                taskStarter.start();
            }
        } catch (OMException ex) {
            log.error(strings[37] + ServerType.WORKER_SERVER + strings[38], ex);
        } catch (OMNotFoundException omnf) {
        }
        // The starters remove themselves from the list when they finish.
        while (!clusterNodeTaskStarters.isEmpty()) ;
    }

    /**
     * Runs at most once until start clears stopping again, and is synchronized with start. Setting
     * stopping first closes canAcceptTasks, so nothing new is started while dispatchers and tasks
     * wind down. An interrupt is logged and ends the shutdown early, and stopping remains true.
     */
    public synchronized void shutdownWithTimeout(int millis) {
        if (this.stopping) {
            return;
        }
        try {
            this.stopping = true;
            if ((BUServer.isStandaloneServer()) || (BUServer.isControlServer()) || (BUServer.isWorkerServer())) {
                stopAllThreads();
                // Dispatchers are stopped before tasks are killed so a dispatcher cannot start a
                // queued task after the kill pass.
                waitForTasksToStop(millis);
            }
            if (BUServer.isControlServer()) {
                startClusterNodeThreadsAndWait();
            }
            // The cron thread exists only on standalone and control servers, and stopAllThreads
            // has already woken it, so the join waits for it to end.
            if (((BUServer.isStandaloneServer()) || (BUServer.isControlServer())) &&
                    (this.cronThread != null)) {
                this.cronThread.join();
            }
        }
        catch (InterruptedException ex) {
            log.error(ex.getMessage(), ex);
        }
    }


    /**
     * Default shutdown waits up to 45000 ms, checked in 5000 ms steps by waitForTasksToStop.
     */
    public void shutdown() {
        shutdownWithTimeout(45000);
    }

    public void setDaemonMode(boolean mode) {
        this.daemonMode = mode;
    }

    /**
     * Null-safe, because cronThread is never created on worker servers or before start.
     */
    public void stopCronThread() {
        if (this.cronThread != null) this.cronThread.wakeUp();
    }

    /**
     * Builds a TaskRun in state 2 for the task and schedule; on a worker it is stamped with this
     * node's ID. A host is refreshed and accepted only if it is not deleted and is enabled or the
     * task can run for a disabled host. A rejected run is still saved, marked state 4 with cleanup
     * done, then thrown out so createAndRunTask returns -1.
     */
    private TaskRun createTaskRun(Host host, Task task, ScheduledTask scheduledTask, String runBy)
            throws Exception {
        TaskRun run = null;
        run = new TaskRun(host, task, task.getTaskDescription(), 2, strings[1], scheduledTask);

        run.setRunBy(runBy);

        if (BUServer.isWorkerServer()) {
            run.setClusterNodeID(ClusterProperties.getInstance().getNodeID());
        }
        if (host != null) {
            host.refresh();
            // The empty statement is the accept branch. For example, a disabled host with a task
            // that cannot run for disabled hosts is rejected, and a deleted host is rejected
            // whatever the task allows.
            if (((host.isEnabled()) || (task.canRunForDisabledHost())) && (!host.isDeleted()))
                ;
            else {
                if (log.isDebugEnabled()) {
                    log.debug(strings[103] + host.getHostName() + strings[19] + host.getHostID() + strings[104] + strings[9] + run.getTaskRunID() + "");
                }
                // The run is saved before its state changes, so the refusal is recorded under a
                // run ID that the log entry and exception message use.
                run.save();
                run.setRunState(4);
                task.doCriticalCleanup();
                run.setTimeEnded();
                run.setProgress(100);
                PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 40000, System.currentTimeMillis(), strings[105]);

                run.save();
                throw new Exception(strings[102] + run.getTaskRunID() + "");
            }
        }

        // Accepted runs are saved once here, before the caller attaches the run to the task and
        // routes it.
        run.save();
        return run;
    }

    /**
     * Recovery path for an existing run: the task is re-attached to the run and routed like a new
     * one. The routing test is the same one createAndRunTask uses, and the flag is always true.
     */
    private void runTask(Task task, TaskRun run)
            throws Exception {
        Host host = run.getHost();

        task.setTaskRun(run);
        if (shouldQueueToWorker(task, host)) {
            runOnWorker(run, host, task, run.getScheduledTask(), true);
        } else {
            runLocally(run, host, task, run.getScheduledTask(), true);
        }
    }

    /**
     * Only a control server hands tasks to workers. Control-server tasks stay local, and anything
     * else goes to a worker only if it has a host or is a DeleteHostTask. For example, on a
     * standalone server this is always false, and on a control server a host-less task other than
     * DeleteHostTask runs locally.
     */
    private boolean shouldQueueToWorker(Task task, Host host) {
        if (!BUServer.isControlServer()) {
            return false;
        }

        if (isControlServerTask(task)) {
            return false;
        }

        return (host != null) || (DeleteHostTask.class.isAssignableFrom(task.getClass()));
    }

    /**
     * Per-host email reports and host log cleanup always stay on the control server. HostInitTask
     * stays there unless the system property named by strings[164] parses as true; when the
     * property is unset, the default strings[165] is parsed.
     */
    private boolean isControlServerTask(Task task) {
        if (SendEmailReportForHostTask.class.isAssignableFrom(task.getClass())
                || HostLogCleanupTask.class.isAssignableFrom(task.getClass())) {
            return true;
        }
        if (HostInitTask.class.isAssignableFrom(task.getClass())) {
            return !Boolean.parseBoolean(System.getProperty(strings[164], strings[165]));
        }
        return false;
    }

    /**
     * Clears the run's cluster node on non-worker servers, since the run now executes here; a
     * failure there is logged fatally and enqueuing continues. Then progress is set to -1 and
     * state to 2, and the task is marked non-secondary so releaseTask later frees its lock and
     * slot. Returns the run ID.
     */
    private long enqueueTask(Host host, Task task, LinkedQueue wlist)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug(strings[41] + task.getTaskName() + strings[9] + task.getTaskRun().getTaskRunID() + "");
        }
        TaskRun run = task.getTaskRun();
        if (!BUServer.isWorkerServer()) {
            try {
                run.updateClusterNode(null);
            } catch (OMException ex) {
                log.fatal(strings[39] + run.getTaskRunID() + strings[11], ex);
            } catch (OMNotFoundException ex) {
                log.fatal(strings[39] + run.getTaskRunID() + strings[11], ex);
            }
        }
        run.updateProgress(-1);
        run.updateRunState(2);
        task.setSeconaryTask(false);

        if (log.isDebugEnabled()) {
            log.debug(strings[43] + task.getTaskName() + strings[9] + run.getTaskRunID() + "");
        }
        // Holding the wait list's monitor keeps this put from landing in the middle of
        // removeQueuedTask's drain and refill, which cancelTask2 runs under the same monitor.
        synchronized (wlist) {
            if (log.isDebugEnabled()) {
                log.debug(strings[40] + task.getTaskName() + strings[9] + run.getTaskRunID() + "");
            }
            wlist.put(task);
        }
        if (log.isDebugEnabled()) {
            log.debug(strings[42] + task.getTaskName() + strings[9] + run.getTaskRunID() + "");
        }
        return run.getTaskRunID();
    }

    /**
     * Starts a task with host locking and returns the startTask result code unchanged.
     */
    protected int submitTask(Task task) {
        return startTask(task, false);
    }

    /**
     * On code 0 a slot is taken on the queue for the task's type, and releaseTask later gives it
     * back. Only code 2, host already locked, returns false; refusals 1, 3 and 4 return true. An
     * unknown type makes getQueue throw CronException after the task has started.
     */
    public boolean tryStartTask(Task task)
            throws CronException {
        int result = startTask(task, false);
        if (result == 0) {
            getQueue(task.getTaskType()).acquireSlot();
        }
        return result != 2;
    }

    /**
     * Used for a run assigned to a cluster node. The run is saved with the given node ID, and the
     * task is marked secondary so releaseTask skips both host unlocking and slot release. It is
     * started without locking, and the call blocks on join until the task ends, returning the run
     * either way.
     */
    public TaskRun createClusterTaskRun(Host host, Task task, ScheduledTask scheduledTask, String runBy, UUID clusterNodeID)
            throws InterruptedException, OMException {
        TaskRun run = null;
        run = new TaskRun(host, task, task.getTaskDescription(), 2, strings[1], scheduledTask);

        run.setRunBy(runBy);
        run.setClusterNodeID(clusterNodeID);
        run.save();
        task.setSeconaryTask(true);
        task.setTaskRun(run);
        startTask(task, true);
        task.join();
        return run;
    }

    /*
     * Result codes: 0 started, 1 refused without a licence, 2 host already locked,
     * 3 not accepting tasks, 4 host lock could not be taken.
     */
    private int startTask(Task task, boolean noLocking) {
        // Checked before any bookkeeping, so returning 3 here needs no cleanup in the finally
        // block.
        if (!canAcceptTasks()) {
            return 3;
        }
        Host host = null;

        LicenseManager licenseManager = LicenseManager.getInstance();

        boolean started = false;

        TaskRun run = task.getTaskRun();
        // Without a licence, any task except DeleteTask and SendEmailReportTask is refused. Its
        // run is logged at level 50000, failed with state -1, ended and saved. A save error is
        // only logged, and the result is 1 either way.
        if ((!licenseManager.isLicensed()) && (isRunnableTask(task))) {
            try {
                PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(task.getTaskRun().getTaskRunID(), 50000, System.currentTimeMillis(), strings[24]);

                run.setRunState(-1);
                run.setTimeEnded();
                run.setProgress(100);
                run.save();
            } catch (ServerException ex) {
                log.error(strings[29] + run.getTaskRunID() + "", ex);
            }
            return 1;
        }
        try {
            // Locking applies only when the caller allows it and the task needs a lock. The host
            // is reloaded by ID and locked under this run's ID. A lock already held yields 2, and
            // any exception, including a failed host lookup, yields 4.
            if ((!noLocking) && (task.needsTaskLock())) {
                try {
                    host = PeerClientFactory.getPeerClientFactory().getHostPeerClient()
                            .doGetByPK(task.getTaskRun().getHost().getHostID());

                    if (!HostLockManagerClientFactory.getHostLockManagerClient().addLock(host.getHostID(), run.getTaskRunID())) {
                        if (log.isDebugEnabled()) {
                            log.debug(strings[22] + host.getHostName() + strings[19] + host.getHostID() + strings[21] + strings[9] + run.getTaskRunID() + "");
                        }

                        return 2;
                    }


                } catch (Exception ex) {
                    if (host != null) {
                        log.error(strings[20] + host.getHostName() + strings[19] + host.getHostID() + strings[25] + strings[9] + run.getTaskRunID() + "", ex);
                    } else {

                        log.error(strings[23] + run.getHostID() + strings[25] + strings[9] + run.getTaskRunID() + "", ex);
                    }

                    return 4;
                }

            }

            // Registered before the thread starts, so getRunningTasks, isTaskRunning and
            // releaseTask can see the task from its first moment of running.
            this.runningTasks.put(new Long(run.getTaskRunID()), task);

            if (log.isDebugEnabled()) {
                log.debug(strings[28] + task.getTaskRunID());
            }
            if (log.isDebugEnabled()) {
                log.debug(strings[27] + task.getTaskName() + strings[26] + Calendar.getInstance().getTime() + "" + strings[9] + run.getTaskRunID() + "");
            }

            task.start();
            started = true;
            return 0;
        } finally {
            // Whenever the task did not start (codes 2 and 4, or an exception from start),
            // releaseTask runs for this run ID. If the task was never added to runningTasks,
            // releaseTask finds nothing and releases no lock or slot. For example, after a failed
            // addLock it returns false and the other run's lock stays.
            if (!started)
                releaseTask(run.getTaskRunID());
        }
    }

    /**
     * Used only by the licence check in startTask: deletions and email reports may still run
     * without a licence.
     */
    private boolean isRunnableTask(Task task) {
        return (!DeleteTask.class.isAssignableFrom(task.getClass())) && (!SendEmailReportTask.class.isAssignableFrom(task.getClass()));
    }

    /**
     * Resolves the wait list from the task's type; the name is used only in the error message for
     * an unknown type.
     */
    private LinkedQueue getWaitList(Task task)
            throws CronException {
        return getQueueForType(task.getTaskType(), task.getTaskName());
    }


    /**
     * Same type-to-field mapping as getQueue and releaseQueueSlot. The returned object is also the
     * monitor that enqueueTask and cancelTask2 lock. An unknown type is logged fatally and thrown
     * as CronException.
     */
    private LinkedQueue getQueueForType(int type, String taskName)
            throws CronException {
        if (type == 0) {
            return this.primaryWaitList;
        }
        if (type == 1) {
            return this.secondaryWaitList;
        }
        if (type == 2) {
            return this.quaternaryWaitList;
        }
        if (type == 5) {
            return this.quinaryWaitList;
        }
        if (type == 3) {
            return this.senaryWaitList;
        }
        if (type == 4) {
            return this.tertiaryWaitList;
        }

        String errMsg = strings[100] + type + strings[99] + taskName + strings[11];

        log.fatal(errMsg);
        throw new CronException(errMsg);
    }

    /**
     * The in-memory check runs first and the database check second. Either hit fails the run with
     * state 4 and no critical cleanup, then returns true so runLocally stops before enqueuing.
     */
    public boolean rejectDuplicate(Host host, Task task, ScheduledTask scheduledTask)
            throws OMException {
        TaskRun run = task.getTaskRun();
        if ((isDuplicate(host, task, scheduledTask)) || (isDuplicateRunning(host, task, scheduledTask))) {
            failTaskRun(run, task, false, 4, Level.WARN, strings[101]);


            return true;
        }
        return false;
    }

    /**
     * Asks for runs of the same scheduled task in state 2 other than this run, fetching at most 2
     * rows. Any result without an exception counts as a duplicate, and not-found means none. A
     * duplicate is also noted in this run's log at level 30000.
     */
    private boolean isDuplicateRunning(Host host, Task task, ScheduledTask scheduledTask)
            throws OMException {
        boolean duplicate = false;
        TaskRun run = task.getTaskRun();
        try {
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doGetAllByTaskAndRunStateNotSameTaskRun(scheduledTask, 2, run, 0, 2);

            duplicate = true;
        }
        catch (OMNotFoundException onf) {
            duplicate = false;
        }
        if (duplicate) {
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[174]);
        }
        return duplicate;
    }


    /**
     * Public entry point for duplicate checks; it looks only at tasks running in this process.
     */
    public boolean isDuplicate(Host host, Task task, ScheduledTask scheduledTask)
            throws OMException {
        return isDuplicateOnThisServer(host, task, scheduledTask);
    }

    /**
     * Compares scheduled task IDs against a snapshot of runningTasks, skipping tasks whose run has
     * no schedule. scheduledTask must be non-null; runLocally calls this only when it is. A match
     * is logged on the new run at level 30000.
     */
    private boolean isDuplicateOnThisServer(Host host, Task task, ScheduledTask scheduledTask)
            throws OMException {
        TaskRun run = task.getTaskRun();
        for (Task t : getRunningTasks()) {
            if ((t.getTaskRun().getScheduledTask() != null) && (t.getTaskRun().getScheduledTask().getScheduledTaskID().equals(scheduledTask.getScheduledTaskID()))) {

                PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[106]);

                return true;
            }
        }
        return false;
    }

    /**
     * Asks each worker node in turn and stops at the first that reports a duplicate. OMException
     * is rethrown, while other ServerExceptions are logged and the next node is tried.
     */
    private boolean isDuplicateOnWorkers(Host host, Task task, ScheduledTask scheduledTask)
            throws OMException {
        TaskRun run = task.getTaskRun();
        boolean isDuplicate = false;
        for (Iterator iterator = ClusterMonitor.getInstance().getNodesByType(ServerType.WORKER_SERVER).iterator(); iterator.hasNext() && !isDuplicate; ) {
            ClusterNode node = (ClusterNode) iterator.next();
            try {
                isDuplicate = node.getWorkerServerClient().isDuplicateTask(run, task, scheduledTask);
                if (log.isDebugEnabled()) {
                    log.debug(strings[73] + node.getFullName() + strings[70] + isDuplicate);
                }
            } catch (OMException ex) {
                throw ex;
            } catch (ServerException ex) {
                String msg = ex.getMessage();
                if (msg == null) {
                    msg = "";
                }
                log.error(strings[71] + node.getFullName() + strings[72] + msg);
            }
        }

        return isDuplicate;
    }

    /**
     * Same as failTaskRunWithCause with no exception attached to the error log.
     */
    private void failTaskRun(TaskRun run, Task task, boolean cleanup, int runState, Level msgLevel, String msg) {
        failTaskRunWithCause(run, task, cleanup, runState, msgLevel, msg, null);
    }

    /**
     * Always logs at error level. msgLevel only sets the level of the persisted run log entry, as
     * its integer value. The status message is taken from the new run state, and critical cleanup
     * runs only when cleanup is true. A persistence OMException is logged, not thrown, so callers
     * still return their -1.
     */
    private void failTaskRunWithCause(TaskRun run, Task task, boolean cleanup, int runState, Level msgLevel, String msg, Throwable cause) {
        log.error(msg + strings[9] + run.getTaskRunID() + "", cause);
        run.setRunState(runState);
        run.setStatusMessage(run.getRunStateString());
        try {
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .appendLogMessage(run.getTaskRunID(), msgLevel.toInt(), System.currentTimeMillis(), msg);

            if (cleanup) {
                task.doCriticalCleanup();
            }
            run.setTimeEnded();
            run.setProgress(100);
            run.save();
        } catch (OMException ex2) {
            log.error(strings[97] + run.getTaskRunID() + "", ex2);
        }
    }

    /**
     * Returns the run ID once the task is on its wait list, or -1 after failing the run. An
     * unknown task type fails with state -1, and closed intake fails with state 4. Duplicate
     * rejection applies only to scheduled runs that are not blocking. For example, a cron run of a
     * schedule whose earlier run is still in state 2 is failed with state 4 and returns -1.
     */
    public long runLocally(TaskRun run, Host host, Task task, ScheduledTask scheduledTask, boolean isBlocking) {
        if (log.isDebugEnabled()) {
            log.debug(strings[57] + task.getTaskName() + strings[9] + run.getTaskRunID() + "");
        }
        LinkedQueue queue = null;
        try {
            queue = getWaitList(task);
        } catch (CronException ex) {
            String msg = strings[58] + task.getTaskType();

            failTaskRun(run, task, true, -1, Level.ERROR, msg);
            return -1L;
        }
        if (!canAcceptTasks()) {
            String msg = strings[54];

            failTaskRun(run, task, true, 4, Level.ERROR, msg);
            return -1L;
        }

        if (scheduledTask != null) {
            if (!isBlocking) {
                if (log.isDebugEnabled()) {
                    log.debug(strings[49] + task.getTaskName() + strings[9] + run.getTaskRunID() + "");
                }
                try {
                    if (rejectDuplicate(host, task, scheduledTask)) {
                        return -1L;
                    }
                } catch (Exception ex) {
                    log.error(strings[55] + run.getTaskRunID() + "", ex);
                }
                if (log.isDebugEnabled()) {
                    log.debug(strings[50] + task.getTaskName() + strings[9] + run.getTaskRunID() + "");
                }
            }
        } else if (log.isDebugEnabled()) {
            log.debug(strings[56] + run.getTaskRunID() + "");
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug(strings[51] + task.getTaskName() + strings[9] + run.getTaskRunID() + "");
            }
            return enqueueTask(host, task, queue);
        } catch (Exception ex) {
            // Enqueue failures are both logged here and failed with state -1 and critical cleanup.
            String msg = strings[52] + task.getName() + strings[53];

            log.error(msg + strings[9] + run.getTaskRunID() + "", ex);
            failTaskRun(run, task, true, -1, Level.ERROR, msg);
        }
        return -1L;
    }

    /**
     * Hands a run to the worker node that owns the host's storage pool; only a control server may
     * do this. Each failure path fails the run with state -1 after critical cleanup and returns
     * -1. A successful hand-off returns the run ID and adds an info entry at level 20000 to the
     * run log.
     */
    public long runOnWorker(TaskRun run, Host host, Task task, ScheduledTask scheduledTask, boolean noLocking) {
        if (log.isDebugEnabled()) {
            log.debug(strings[153] + task.getTaskName() + strings[9] + run.getTaskRunID() + "");
        }
        ClusterNode clusterNode = null;
        if (!BUServer.isControlServer()) {
            String msg = strings[143] + BUServer.getServerTypeName(ServerType.CONTROL_SERVER) + strings[140] + strings[150];

            failTaskRun(run, task, true, -1, Level.ERROR, msg);
            return -1L;
        }

        // A DeleteHostTask carries its host ID as two longs, and the host is reloaded including
        // deleted hosts so a host already marked deleted can still be routed.
        if (DeleteHostTask.class.isAssignableFrom(task.getClass())) {
            UUID hostID = new UUID(((DeleteHostTask) task).getHostIDMost(), ((DeleteHostTask) task).getHostIDLeast());
            try {
                host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(hostID);
            } catch (OMException ex) {
                String msg = strings[157] + hostID + strings[158] + strings[150];

                failTaskRunWithCause(run, task, true, -1, Level.ERROR, msg, ex);
                return -1L;
            } catch (OMNotFoundException ex) {
                String msg = strings[146] + hostID + strings[161] + strings[150];

                failTaskRunWithCause(run, task, true, -1, Level.ERROR, msg, ex);
                return -1L;
            }
        }


        if (host != null) {
            clusterNode = host.getVolume().getStoragePool().getClusterNode();
            if (clusterNode == null) {
                String msg = strings[149] + host.getHostName() + strings[144] + host.getHostID() + "";

                failTaskRun(run, task, true, -1, Level.ERROR, msg);
                return -1L;
            }
            // For a DeleteTask that supports database-only deletion on a disconnected node, a
            // warning is logged and the task switches to database-only mode and runs locally. The
            // received noLocking value is passed on as runLocally's isBlocking.
            if ((DeleteTask.class.isAssignableFrom(task.getClass()))
                    && (((DeleteTask) task).supportsOnlyDeleteFromDB()) && (clusterNode.isDisconnected())) {
                String msg = clusterNode.getFullName() + strings[156] + task.getTaskName() + strings[124] + host.getHostName() + strings[147];

                log.warn(msg + strings[9] + run.getTaskRunID() + "");
                try {
                    PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                            .appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), msg);
                } catch (OMException ex) {
                    log.error(strings[148] + run.getTaskRunID() + "", ex);
                }
                ((DeleteTask) task).setOnlyDeleteFromDB(true);
                return runLocally(run, host, task, scheduledTask, noLocking);
            }

            // Any other node that is not up fails the run instead of queueing it.
            if (!clusterNode.getClusterNodeStatus().isUp()) {
                String msg = clusterNode.getFullName() + strings[151] + clusterNode.getClusterNodeStatus().getStatusAsString() + strings[145] + task.getTaskName() + strings[124] + host.getHostName() + "";

                failTaskRun(run, task, true, -1, Level.ERROR, msg);
                return -1L;
            }
            boolean queued = false;
            String passphrase = null;

            if ((task instanceof TaskForSet)) {
                passphrase = ((TaskForSet) task).getPassphrase();
            }
            try {
                try {
                    // The run is pointed at the node before queueing; a failure is logged fatally
                    // and queueing still goes ahead.
                    run.updateClusterNode(clusterNode);
                } catch (OMException ex) {
                    log.fatal(strings[152] + run.getTaskRunID() + strings[11], ex);
                } catch (OMNotFoundException ex) {
                    log.fatal(strings[152] + run.getTaskRunID() + strings[11], ex);
                }

                // The worker reports success by returning this run's ID; any other value returns
                // -1 without failing the run here.
                queued = clusterNode.getWorkerServerClient().queueTask(run, host, task, scheduledTask, noLocking, passphrase, task.isRunCleanup()) == run.getTaskRunID();

                if (!queued) {
                    return -1L;
                }
                String msg = strings[163] + task.getTaskName() + strings[124] + host.getHostName() + strings[142] + clusterNode.getFullName() + "";

                log.info(msg + strings[9] + run.getTaskRunID() + "");
                PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                        .appendLogMessage(run.getTaskRunID(), 20000, System.currentTimeMillis(), msg);

                // After queueing, the node is written again and compared with the run's stored
                // node ID; a mismatch or write failure is logged fatally but does not change the
                // result.
                try {
                    run.updateClusterNode(clusterNode);
                    if (!clusterNode.getServerID().equals(run.getClusterNodeID()))
                        log.fatal(strings[160] + clusterNode.getFullName() + strings[159] + run.getTaskRunID() + strings[141]);
                } catch (OMException ex) {
                    log.fatal(strings[154] + clusterNode.getFullName() + strings[159] + run.getTaskRunID() + strings[11], ex);
                }
                catch (OMNotFoundException ex) {
                    log.fatal(strings[154] + clusterNode.getFullName() + strings[159] + run.getTaskRunID() + strings[11], ex);
                }

                return run.getTaskRunID();
            } catch (ServerException ex) {
                String msg = strings[155] + task.getTaskName() + strings[124] + host.getHostName() + strings[142] + clusterNode.getFullName() + strings[72] + ExceptionMessages.describe(ex);

                failTaskRunWithCause(run, task, true, -1, Level.ERROR, msg, ex);
                return -1L;
            }
        }
        // Reached only when there is no host and the task is not a DeleteHostTask, so there is no
        // node to send it to.
        String msg = strings[162] + task.getTaskName();

        failTaskRun(run, task, true, -1, Level.ERROR, msg);
        return -1L;
    }


    /**
     * Creates and saves the run, attaches it to the task, then routes it the same way runTask
     * does. Any creation failure returns -1, including host rejection, where createTaskRun has
     * already marked the run state 4. On the worker path the isBlocking flag is passed as
     * runOnWorker's noLocking.
     */
    public long createAndRunTask(Host host, Task task, ScheduledTask scheduledTask, boolean isBlocking, String runByUser) {
        TaskRun run = null;
        try {
            run = createTaskRun(host, task, scheduledTask, runByUser);
            task.setTaskRun(run);
        } catch (Exception ex) {
            log.error(strings[48] + task.getName() + strings[11], ex);
            return -1L;
        }
        if (shouldQueueToWorker(task, host)) {
            return runOnWorker(run, host, task, scheduledTask, isBlocking);
        }
        return runLocally(run, host, task, scheduledTask, isBlocking);
    }


    /**
     * Host-less, unscheduled, non-blocking run for the given user.
     */
    public long startTaskBy(Task task, String runByUser) {
        return createAndRunTask(null, task, null, false, runByUser);
    }

    /**
     * Unscheduled, non-blocking run for a host; the host is refreshed and checked in
     * createTaskRun.
     */
    public long startTaskOnHost(Host host, Task task, String runByUser) {
        return createAndRunTask(host, task, null, false, runByUser);
    }


    /**
     * Each run gets a fresh clone of the schedule's task, so runs do not share task state. The
     * schedule's last editor is recorded as the user who ran it, and OMException is wrapped in
     * CronException.
     */
    public long runScheduledTask(ScheduledTask scheduledTask)
            throws CronException {
        try {
            Task newTemplateTask = scheduledTask.getClonedTask();

            return createAndRunTask(scheduledTask.getHost(), newTemplateTask, scheduledTask, false, scheduledTask.getLastEditedBy());
        } catch (OMException ex) {
            throw new CronException(strings[69], ex);
        }
    }

    /**
     * Same as runScheduledTask but records the given user.
     */
    public long runScheduledTaskBy(ScheduledTask scheduledTask, String runByUser)
            throws CronException {
        try {
            Task newTemplateTask = scheduledTask.getClonedTask();

            return createAndRunTask(scheduledTask.getHost(), newTemplateTask, scheduledTask, false, runByUser);
        } catch (OMException ex) {
            throw new CronException(strings[69], ex);
        }
    }


    /**
     * Removes the task from runningTasks and returns false if it was not there. Non-secondary
     * tasks that need a lock have their host reloaded, including deleted hosts, and the lock held
     * under this run ID is removed; a failure there is only logged. Secondary tasks return true
     * without touching a queue, and others return whether their type's slot was released.
     */
    public boolean releaseTask(long taskRunID) {
        Task task = null;
        Host host = null;


        task = (Task) this.runningTasks.remove(new Long(taskRunID));
        if (task != null) {
            if ((!task.isSeconaryTask()) && (task.needsTaskLock())) {
                try {
                    host = PeerClientFactory.getPeerClientFactory().getHostPeerClient()
                            .doGetByPKIncludeDeleted(task.getTaskRun().getHost().getHostID());


                    HostLockManagerClientFactory.getHostLockManagerClient().removeLock(host.getHostID(), taskRunID);

                } catch (Exception ex) {
                    String errMsg = strings[10] + (host != null ? "" + host.getHostName() + "" : "") + strings[8] + task.getTaskRun().getHostID().toString() + strings[11] + strings[9] + taskRunID + "";


                    log.error(errMsg, ex);
                }

            }

            if ((task.isSeconaryTask()) || (releaseQueueSlot(task))) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Returns a slot to the queue for the task's type; an unknown type is logged fatally and
     * returns false.
     */
    private boolean releaseQueueSlot(Task task) {
        int taskType = task.getTaskType();
        if (taskType == 0) {
            this.primaryQueue.releaseSlot();
            return true;
        }
        if (taskType == 1) {
            this.secondaryQueue.releaseSlot();
            return true;
        }
        if (taskType == 2) {
            this.quaternaryQueue.releaseSlot();
            return true;
        }
        if (taskType == 5) {
            this.quinaryQueue.releaseSlot();
            return true;
        }
        if (taskType == 3) {
            this.senaryQueue.releaseSlot();
            return true;
        }
        if (taskType == 4) {
            this.tertiaryQueue.releaseSlot();
            return true;
        }
        log.fatal(strings[98] + taskType + strings[99] + task.getName() + strings[11]);
        return false;
    }

    /**
     * Same mapping as getQueueForType but yields the throttled queue; an unknown type throws
     * without logging.
     */
    private TaskQueue getQueue(int type)
            throws CronException {
        if (type == 0) {
            return this.primaryQueue;
        }
        if (type == 1) {
            return this.secondaryQueue;
        }
        if (type == 2) {
            return this.quaternaryQueue;
        }
        if (type == 5) {
            return this.quinaryQueue;
        }
        if (type == 3) {
            return this.senaryQueue;
        }
        if (type == 4) {
            return this.tertiaryQueue;
        }
        throw new CronException(strings[126] + type + "");
    }

    /**
     * Returns a new array holding a snapshot of runningTasks' values, so callers can loop while
     * tasks are added or released. The order follows the map's iteration, not start order. The
     * values are first copied into a list and then into an array of exactly that size.
     */
    public Task[] getRunningTasks() {
        LinkedList activeTasks = new LinkedList();

        int j = 0;
        Iterator i = this.runningTasks.values().iterator();
        while (true) {
            if (i.hasNext()) {
                Task t = (Task) i.next();
                activeTasks.add(t);
                j++;
                continue;
            }

            Task[] tRet = new Task[activeTasks.size()];
            j = 0;
            i = activeTasks.iterator();
            while (true) {
                if (i.hasNext()) {
                    Task t = (Task) i.next();
                    tRet[j] = t;
                    j++;
                    continue;
                }

                return tRet;
            }
        }
    }

    /**
     * Cancels by run, using the type of the run's task and the run's name.
     */
    public Task cancelTaskRun(TaskRun taskRun, String reason, boolean killTasks)
            throws CronException, OMException {
        return cancelTask2(taskRun.getTaskRunID(), taskRun.getTask().getTaskType(), taskRun.getTaskName(), reason, killTasks);
    }

    /**
     * Cancels using the identifiers carried by a task instance.
     */
    public Task cancelTaskWith(Task taskWith, String reason, boolean killTasks)
            throws CronException, OMException {
        return cancelTask2(taskWith.getTaskRunID(), taskWith.getTaskType(), taskWith.getTaskName(), reason, killTasks);
    }

    /**
     * On a control server, a run assigned to a node that is up is cancelled on that worker, and a
     * worker ServerException becomes CronException. A run not found in the database is ignored.
     * Otherwise, under the wait list monitor, a queued task is removed first and a running one is
     * signalled only if nothing was queued. For example, a run on a node that is down falls
     * through to the local search.
     */
    public Task cancelTask2(long taskRunID, int taskType, String taskName, String reason, boolean killTasks)
            throws CronException, OMException {
        Task task = null;

        if (BUServer.isControlServer()) {
            try {
                TaskRun taskRun = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByPK(taskRunID);
                if (taskRun.getClusterNodeID() != null) {
                    ClusterNode clusterNode = taskRun.getClusterNode();
                    if (clusterNode.getClusterNodeStatus().isUp()) {
                        try {
                            task = clusterNode.getWorkerServerClient().cancelTask(taskRunID,
                                    taskType, taskName, reason, killTasks);
                        }
                        catch (ServerException ex) {
                            throw new CronException(strings[107] + (ex.getMessage() != null ? ex.getMessage() : "") + strings[9] + taskRunID + "", ex);
                        }
                    }
                }
            }
            catch (OMNotFoundException e) {
            }
        }
        if (task != null) {
            return task;
        }

        // getQueueForType throws for an unknown type before anything is removed or signalled.
        synchronized (getQueueForType(taskType, taskName)) {
            task = cancelLocalTask(taskRunID, taskType, taskName, reason);
            if (task == null) {
                task = cancelTaskFallback(taskRunID, taskType, taskName, reason, killTasks);
            }
        }
        return task;
    }

    /**
     * Only removes tasks still on a wait list. A removed task's run is failed with state 4 and
     * critical cleanup, and reason is written as the log message.
     */
    protected Task cancelLocalTask(long taskRunID, int taskType, String taskTypeName, String reason)
            throws OMException, CronException {
        Task task = removeQueuedTask(taskRunID, taskType, taskTypeName);
        if (log.isDebugEnabled()) {
            if (task == null) {
                log.debug(strings[44] + taskRunID + "");
            } else {
                log.debug(strings[47] + taskRunID + "");
            }
        }
        if (task != null) {
            if (log.isDebugEnabled()) {
                log.debug(strings[46] + task + strings[45] + strings[9] + taskRunID + "");
            }
            failTaskRun(task.getTaskRun(), task, true, 4, Level.ERROR, reason);
        }

        return task;
    }

    /**
     * Hook called when no queued task matched; it cancels a running task with the same ID.
     */
    protected Task cancelTaskFallback(long taskRunID, int taskType, String taskTypeName, String reason, boolean killTasks)
            throws OMException {
        return cancelRunningTask(taskRunID, reason, killTasks);
    }

    /**
     * Asks each worker node in turn until one returns a task. ServerExceptions from a node are
     * ignored, and not-found returns null.
     */
    private Task cancelTaskOnWorkers(long taskRunID, int taskType, String taskTypeName, String reason, boolean killTasks)
            throws OMException {
        Task task = null;
        try {
            Records clusterNodes = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient()
                    .doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);

            for (Iterator iterator = clusterNodes.iterator(); (iterator.hasNext()) && (task == null); ) {
                ClusterNode clusterNode = (ClusterNode) iterator.next();
                try {
                    task = clusterNode.getWorkerServerClient().cancelTask(taskRunID,
                            taskType, taskTypeName, reason, killTasks);
                } catch (ServerException ex) {
                }
            }


        }
        catch (OMNotFoundException e) {
        }
        return task;
    }

    /**
     * State 4 and the status text are saved before the task is signalled. killTasks chooses a kill
     * signal over a stop signal, and the reason is carried with either. Returns null when the ID
     * is not in runningTasks.
     */
    private Task cancelRunningTask(long taskRunID, String reason, boolean killTasks)
            throws OMException {
        Task task = getRunningTask(taskRunID);
        if (task != null) {
            if (log.isDebugEnabled()) {
                log.debug(strings[46] + task + strings[45] + strings[9] + taskRunID + "");
            }
            task.getTaskRun().setRunState(4);

            task.getTaskRun().setStatusMessage(strings[173]);
            task.getTaskRun().save();
            if (killTasks) {
                task.getSignal().setSigKill(reason);
            } else {
                task.getSignal().setSigStop(reason);
            }
        }
        if (log.isDebugEnabled()) {
            if (task == null) {
                log.debug(strings[172] + this.runningTasks + strings[9] + taskRunID + "");
            } else {
                log.debug(strings[171] + taskRunID + "");
            }
        }


        return task;
    }

    /**
     * Looks up by boxed run ID and returns null when the run is not running here.
     */
    protected Task getRunningTask(long taskRunID) {
        return (Task) this.runningTasks.get(new Long(taskRunID));
    }

    /**
     * The caller must hold the queue's monitor, as cancelTask2 does, so enqueueTask cannot add
     * while the list is emptied. For example, queue [A, B, C] cancelling B gives buf [A, B, C]; A
     * and C are put back in order, leaving [A, C], and B is returned. An interrupted poll or put
     * is simply retried.
     */
    protected Task removeQueuedTask(long taskRunID, int taskType, String taskTypeName)
            throws CronException {
        Task task = null;

        LinkedQueue queue = getQueueForType(taskType, taskTypeName);

        // Drain the wait list, then put back every task except the one being cancelled.
        ArrayList buf = new ArrayList();
        int j = 0;
        while (queue.peek() != null) {
            try {
                buf.add(j, queue.poll(0L));
                j++;
            } catch (InterruptedException ex) {
            }
        }
        for (; buf.size() > 0; ) {
            Task runningtask = (Task) buf.get(0);
            try {
                if (log.isDebugEnabled()) {
                    log.debug(strings[129] + taskRunID + strings[128] + runningtask.getTaskRunID() + strings[127]);
                }
                if (taskRunID == runningtask.getTaskRunID()) {
                    task = runningtask;
                } else {
                    queue.put(runningtask);
                }

                // The head is removed only after it was handled, so an interrupted put retries the
                // same task rather than losing it.
                buf.remove(0);
            }
            catch (InterruptedException ex) {
            }

        }

        return task;
    }

    /**
     * Refused on worker servers. Every unfinished run except excludeThis that has not ended is
     * cancelled with a stop, not a kill, and the first failure aborts the pass as CronException.
     * The result counts only runs still running after cancellation. For example, with 5
     * unfinished, 1 excluded, 2 queued and 2 running, the result is 2.
     */
    public long cancelUnfinishedTasks(long excludeThis, String reason, boolean block)
            throws CronException {
        if (BUServer.isWorkerServer()) {
            throw new CronException(strings[63] + ServerType.WORKER_SERVER);
        }
        ArrayList cancelList = new ArrayList();
        Collection records = null;
        int j = 0;

        try {
            records = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doGetAllUnfinished(0, Integer.MAX_VALUE);
        }
        catch (OMNotFoundException e) {
            records = new Records();
        } catch (OMException ex) {
            throw new CronException(strings[65], ex);
        }
        log.info(strings[62] + records.size() + strings[64]);
        for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
            TaskRun run = (TaskRun) iterator.next();
            if (excludeThis != run.getTaskRunID())
                try {
                    if (!run.hasEnded()) {
                        Task task = cancelTask2(run.getTaskRunID(), run.getTask().getTaskType(), run.getTaskName(), reason, false);
                        // A queued task removed by cancelTask2 is no longer in runningTasks, so it
                        // is not added to the list to wait for.
                        if ((task != null) && (isTaskRunning(run.getTaskRunID()))) {
                            cancelList.add(run);
                        }
                    }
                } catch (CronException ex) {
                    String msg1 = ex.getMessage();
                    if (msg1 == null) {
                        msg1 = "";
                    }
                    throw new CronException(strings[59] + run.getTaskName() + strings[60] + run.getTaskRunID() + strings[61] + msg1, ex);
                }
                catch (OMException ex) {
                    String msg1 = ex.getMessage();
                    if (msg1 == null) {
                        msg1 = "";
                    }
                    throw new CronException(strings[59] + run.getTaskName() + strings[60] + run.getTaskRunID() + strings[61] + msg1, ex);
                }
        }
        j = cancelList.size();

        // With block set, the call polls isTaskRunning until every signalled run has stopped;
        // toRemove keeps growing, but removeAll tolerates entries already removed.
        if (block) {
            ArrayList toRemove = new ArrayList();
            log.info(strings[66] + cancelList.size() + strings[68]);
            while (cancelList.size() > 0) {
                for (Iterator iterator = cancelList.iterator(); iterator.hasNext(); ) {
                    TaskRun run = (TaskRun) iterator.next();
                    if (!isTaskRunning(run.getTaskRunID())) {
                        toRemove.add(run);
                    }
                }
                cancelList.removeAll(toRemove);
            }
            log.info(strings[67]);
        }
        return j;
    }

    /**
     * Same as cancelUnfinishedTasks but for one host's runs, and running tasks are killed rather
     * than stopped; the host name is added to log and error messages.
     */
    public long cancelHostTasks(Host host, long excludeThis, String reason, boolean block)
            throws CronException {
        if (BUServer.isWorkerServer()) {
            throw new CronException(strings[123] + ServerType.WORKER_SERVER);
        }
        ArrayList cancelList = new ArrayList();
        Collection records = null;
        int j = 0;

        try {
            records = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doGetAllHost(host, 0, Integer.MAX_VALUE);
        }
        catch (OMNotFoundException e) {
            records = new Records();
        } catch (OMException ex) {
            throw new CronException(strings[65], ex);
        }
        log.info(strings[62] + records.size() + strings[125] + host.getHostName() + strings[11]);
        for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
            TaskRun run = (TaskRun) iterator.next();
            if (excludeThis != run.getTaskRunID())
                try {
                    if (!run.hasEnded()) {
                        Task task = cancelTask2(run.getTaskRunID(), run.getTask().getTaskType(), run.getTaskName(), reason, true);
                        if ((task != null) && (isTaskRunning(run.getTaskRunID()))) {
                            cancelList.add(run);
                        }
                    }
                } catch (CronException ex) {
                    String msg1 = ex.getMessage();
                    if (msg1 == null) {
                        msg1 = "";
                    }
                    throw new CronException(strings[59] + run.getTaskName() + strings[60] + run.getTaskRunID() + strings[124] + host.getHostName() + strings[61] + msg1, ex);
                }
                catch (OMException ex) {
                    String msg1 = ex.getMessage();
                    if (msg1 == null) {
                        msg1 = "";
                    }
                    throw new CronException(strings[59] + run.getTaskName() + strings[60] + run.getTaskRunID() + strings[124] + host.getHostName() + strings[61] + msg1, ex);
                }
        }
        j = cancelList.size();

        if (block) {
            ArrayList toRemove = new ArrayList();
            log.info(strings[66] + cancelList.size() + strings[121] + host.getHostName() + "");
            while (cancelList.size() > 0) {
                for (Iterator iterator = cancelList.iterator(); iterator.hasNext(); ) {
                    TaskRun run = (TaskRun) iterator.next();
                    if (!isTaskRunning(run.getTaskRunID())) {
                        toRemove.add(run);
                    }
                }
                cancelList.removeAll(toRemove);
            }
            log.info(strings[122] + host.getHostName() + "");
        }
        return j;
    }

    /**
     * On a control server, a run assigned to a node is asked about on that worker, and a worker
     * ServerException answers false. Runs with no node, and all runs on other server types, are
     * checked in the local runningTasks map.
     */
    public boolean isTaskRunning(long taskRunID) {
        if (BUServer.isControlServer()) {
            try {
                TaskRun taskRun = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByPK(taskRunID);
                ClusterNode clusterNode = taskRun.getClusterNode();
                if (clusterNode != null) {
                    return clusterNode.getWorkerServerClient().isInRunningTasks(taskRunID);
                }
            }
            catch (ServerException se) {
                return false;
            }
        }
        return this.runningTasks.containsKey(new Long(taskRunID));
    }

    /**
     * Returns used divided by capacity, or -1 when the queue has no room, has zero capacity,
     * intake is closed or there is no licence. Types 1 and 4 check room together with their paired
     * queue using the shared name and limit 4. For example, used 1 and capacity 4 gives 0.25. An
     * unknown type throws CronException.
     */
    public double getQueueLoad(int taskType) throws CronException {
        TaskQueue queue = getQueue(taskType);
        double load = 0;
        double used = queue.getUsed();
        double capacity = queue.getCapacity();
        boolean available = false;
        switch (taskType) {
            case 1:
                available = queue.hasRoomFor(getQueue(4), strings[7], 4);
                break;
            case 4:
                available = queue.hasRoomFor(getQueue(1), strings[7], 4);
                break;
            default:
                available = queue.isAvailable();
        }
        if ((!available) || (capacity == 0.0D) || (!canAcceptTasks()) || (!LicenseManager.getInstance().isLicensed())) {
            load = -1.0D;
        } else {
            load = used / capacity;
        }
        return load;
    }

    /**
     * Re-dispatches unfinished runs assigned to a node when that worker does not list them as
     * running. If the worker cannot be reached, pessimistic decides whether they count as lost.
     * Runs that are not queued first lose their host lock and are flagged for cleanup. Returns the
     * number of runs whose runTask call did not throw, or -1 when the node has no unfinished runs.
     */
    public int recoverNodeTasks(ClusterNode clusterNode, boolean pessimistic)
            throws OMException {
        Collection runs;
        try {
            runs = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doGetAllUnfinishedByClusterNode(clusterNode.getServerID(), 0, Integer.MAX_VALUE);
        }
        catch (OMNotFoundException e) {
            return -1;
        }

        int recoveredTasks = 0;
        for (TaskRun run : (Collection<TaskRun>) runs) {
            boolean isLocked = false;
            try {
                // A run the worker is not running is treated as held by a dead node; a
                // communication failure takes the caller's pessimistic choice.
                isLocked = !clusterNode.getWorkerServerClient().isInRunningTasks(run.getTaskRunID());
            } catch (ServerException ex) {
                isLocked = pessimistic;
            }
            if (isLocked) {
                Task task = run.getTask();
                // A queued run never started on the worker, so it is re-dispatched as is, without
                // lock removal or cleanup.
                if (!run.isQueued()) {
                    if (run.getHost() != null) {
                        try {
                            HostLockManagerClientFactory.getHostLockManagerClient().removeLock(run.getHost().getHostID(), run.getTaskRunID());
                        }
                        catch (CronException e) {
                            String errMsg = strings[168] + run.getHost().getHostName() + "" + strings[8] + run.getHostID().toString() + strings[11] + strings[9] + run.getTaskRunID() + "";


                            log.error(errMsg, e);
                        }
                        log.warn(strings[79] + run.getHost().getHostName() + strings[84] + run.getHost().getHostID() + strings[85] + run.getTask().getTaskType() + strings[77] + strings[170] + clusterNode.getFullName() + strings[169] + strings[9] + run.getTaskRunID() + "");
                    } else {
                        log.warn(strings[75] + run.getTask().getTaskType() + strings[77] + strings[170] + clusterNode.getFullName() + strings[169] + strings[9] + run.getTaskRunID() + "");
                    }
                    PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[167] +

                            clusterNode.getFullName() + "");

                    PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[80]);

                    task.setRunCleanup(true);
                }
                try {
                    runTask(task, run);
                    recoveredTasks++;
                } catch (Exception ex) {
                    if (run.getHost() != null) {
                        log.error(strings[81] + run.getHost().getHostName() + strings[84] + run.getHost().getHostID() + strings[82] + run.getTask().getTaskType() + strings[11] + strings[9] + run.getTaskRunID() + "");
                    } else {
                        log.error(strings[76] + run.getTask().getTaskType() + strings[11]);
                    }
                    // A run that cannot be re-dispatched is failed with state -1 after critical
                    // cleanup and is not counted.
                    failTaskRun(run, task, true, -1, Level.WARN, strings[83]);
                }
            }
        }
        return recoveredTasks;
    }

    /**
     * Both conditions must hold. This is checked in startTask and runLocally, so tasks already
     * waiting on a wait list are also refused, with code 3, once intake closes.
     */
    private boolean canAcceptTasks() {
        return (!this.stopping) && (getAcceptingTasks());
    }

    /**
     * Atomic toggle for pausing intake without shutdown; it does not stop tasks already running.
     */
    public void setAcceptingTasks(boolean mode) {
        this.acceptingTasks.set(mode);
    }

    public boolean getAcceptingTasks() {
        return this.acceptingTasks.get();
    }

    /**
     * Texts for queue and thread names, property keys and log messages, looked up by index
     * throughout the class. The static initializer fills them at class load, before the
     * constructor reads any of them.
     */
    private static final String[] strings;

    static {
        // Every entry is XOR-decoded with a repeating five-value key.
        String[] strarr = new String[175];
        for (int strlimit = 0; strlimit < strarr.length; strlimit++) {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int denum;
                switch (i % 5) {
                    case 0:
                        denum = 114;
                        break;
                    case 1:
                        denum = 124;
                        break;
                    case 2:
                        denum = 75;
                        break;
                    case 3:
                        denum = 102;
                        break;
                    default:
                        denum = 63;
                        break;
                }
                chars[i] = (char) (chars[i] ^ denum);
            }
            // Entries are interned, so equal texts share one String instance.
            strarr[strlimit] = new String(chars).intern();
        }
        // The field is assigned only after all 175 entries are filled, so no code sees a partly
        // built table.
        strings = strarr;
    }
}
