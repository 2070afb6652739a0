/*
 * Keeps an in-memory map of scheduled jobs mirrored from the P_TASKS table, and launches each due
 * job on its own daemon thread. A master thread loads all rows, registers a listener for designer
 * transactions, then scans the map every second under its lock. For each active task whose start
 * date has passed and that has no runner, it starts a PalioTaskRunner. Public methods write
 * changes to the table and update the map; the listener applies changes committed elsewhere and
 * skips transactions this module produced itself. Each runner moves the start date forward by
 * whole periods before executing the target object.
 */
package palio.modules;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.compiler.MethodCaller;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.resources.PResources;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

public class Scheduler extends Module {

	private final static String VERSION = "2.0.1";

	private final static String ACTIVE = "Y";

	private final static String NOT_ACTIVE = "N";

	/**
	 * Keyed by task ID. Every access synchronizes on this map, and the master scan holds that lock
	 * for its whole pass.
	 */
	private final HashMap<Long, PalioTask> palioTasks = new HashMap<Long, PalioTask>(); // alocate HashMap

	private SchedulerMaster schedulerMaster;

	/**
	 * Used only for debug log lines; the pattern gives a two-digit year.
	 */
	private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yy.MM.dd HH:mm:ss");

	/**
	 * Holds IDs of transactions the runners created. The listener removes and skips a matching ID,
	 * so a runner's own start-date update is not applied a second time. Runners add to it and the
	 * listener removes from it, so the set is synchronized.
	 */
	private Set transactions = Collections.synchronizedSet(new TreeSet());

	static {
		// Registers the module under the name "scheduler" with the on-demand policy.
		ModuleManager.registerModule("scheduler", Scheduler.class, ModuleManager.ON_DEMAND);
	}

	/**
	 * Column order follows the select in loadTasks: 0 ID, 1 OBJECT_ID, 2 PERIOD, 3 START_DATE, 4
	 * ACTIVE, 5 GROUP_ID; NAME at 6 is not used. Note that START_DATE is passed before PERIOD. Any
	 * ACTIVE value other than "N", null included, counts as active.
	 */
	private void callback_loadTasks(Object[] line) {
		boolean active = !NOT_ACTIVE.equals(line[4]);
		PalioTask pt = new PalioTask((Long) line[0], (Long) line[1], (Date) line[3], (Long) line[2], (Long) line[5], active);
		palioTasks.put((Long) line[0], pt);
	}

	void loadTasks() throws SecurityException, NoSuchMethodException, PalioException {
		Scheduler.class.getDeclaredMethod("callback_loadTasks", new Class[] { Object[].class }).setAccessible(true);
		SQLConnectable.QueryReader reader = new SQLConnectable.QueryReader() {
			public void read(Object[] line) {
				Scheduler.this.callback_loadTasks(line);
			}
		};
		// fastRead feeds each row to the reader and returns the row count, which is then logged.
		int count = instance.getPalioConnector().fastRead(reader,
				"select ID, OBJECT_ID, PERIOD, START_DATE, ACTIVE, GROUP_ID, NAME from P_TASKS");
		Logger.getLogger(instance, "scheduler").info("Loaded " + count + " tasks");
	}

	/**
	 * Starts the master thread at once, so tasks load asynchronously. Until loading finishes,
	 * lookups find an empty map and the ID-based methods throw IllegalArgumentException.
	 */
	public Scheduler(Instance instance) {
		super(instance);
		Logger.getLogger(instance, "scheduler").info("");
		Logger.getLogger(instance, "scheduler").info("");
		Logger.getLogger(instance, "scheduler").info("Scheduler starting with jPALIO server version " + PalioServer.getSpecificationVersion() + " ...");
		schedulerMaster = new SchedulerMaster();
		schedulerMaster.start();
	}

	public String getVersion() {
		return VERSION;
	}

	private class SchedulerMaster extends Thread {

		public SchedulerMaster() {
			super("jPALIO - " + instance.getName() + " - Scheduler master");
			// Daemon thread, so it does not keep the JVM alive.
			setDaemon(true);
		}

		public void run() {
			try {
				loadTasks();
			} catch (Exception e) {
				Logger.getLogger(instance, "scheduler").error("Loading tasks", e);
			}

			DesignerServices.getPalioDesignerServer(instance).addContextListener(new SchedulerContextListener());
			Logger.getLogger(instance, "scheduler").info("Scheduler inited");
			// Waits ten seconds after init before the first scan.
			try {
				sleep(10000L);
			} catch (InterruptedException e) {
			}

			// The loop has no exit, and interrupts are swallowed.
			while (true) {
				try {
					sleep(1000L);
				} catch (InterruptedException e) {
				}
				// Public lookups block while the scan runs. Runner threads are constructed and
				// started inside this lock.
				synchronized (palioTasks) {
					for (Iterator it = palioTasks.values().iterator(); it.hasNext();) {
						PalioTask pt = (PalioTask) it.next();
						if (pt != null) {
							if (pt.canRun()) {
								(new PalioTaskRunner(pt)).start();
							}
						} else {
							// A null value is dropped from the map and logged rather than scanned
							// again.
							it.remove();
							Logger.getLogger(instance, "scheduler").fatal("Found null PalioTask");
						}
					}
				}
			}
		}
	}

	private class SchedulerContextListener implements ContextListener {

		public void contextOpened() {
		}

		public void contextClosed() {
		}

		public void transactionCommited(TransactionNotice transactionNotice) {
			// Set.remove returns true only if the ID was present, so each self-made transaction is
			// skipped exactly once and then forgotten.
			if (transactions.remove(transactionNotice.getTransactionId())) {
				return;
			}

			for (Iterator it = transactionNotice.getChangedObjects().iterator(); it.hasNext();) {
				OmeaObjectId id = (OmeaObjectId) it.next();
				// Only objects of the "tasks" pool are handled, and their keys are cast to Long.
				if ("tasks".equals(id.getPool().getId())) {
					Object key = ((SimplePool.Id) id).getKey();
					try {
						// getTask returns 0 ID, 1 NAME, 2 DESCRIPTION, 3 START_DATE, 4 PERIOD, 5
						// OBJECT_ID, 6 ACTIVE, 7 GROUP_ID, hence these indexes. Only
						// PalioException is caught; the IllegalArgumentException that _updateTask
						// throws for a task missing from the map leaves this method.
						Object[] task = getTask((Long) key);
						_updateTask((Long) key, (Long) task[5], (Date) task[3], (Long) task[4], (Long) task[7], !NOT_ACTIVE.equals(task[6]));
					} catch (PalioException pe) {
						Logger.getLogger(instance, "scheduler").fatal("SchedulerContextListener - update Task ID: " + key, pe);
					}
				}
			}

			for (Iterator it = transactionNotice.getCreatedObjects().iterator(); it.hasNext();) {
				OmeaObjectId id = (OmeaObjectId) it.next();
				if ("tasks".equals(id.getPool().getId())) {
					Object key = ((SimplePool.Id) id).getKey();
					try {
						Object[] task = getTask((Long) key);
						// put replaces any existing entry with a fresh PalioTask, which has no
						// runner and null params.
						_addTask((Long) key, (Long) task[5], (Date) task[3], (Long) task[4], (Long) task[7], !NOT_ACTIVE.equals(task[6]));
					} catch (PalioException pe) {
						Logger.getLogger(instance, "scheduler").fatal("SchedulerContextListener - add Task ID: " + key, pe);
					}
				}
			}

			for (Iterator it = transactionNotice.getDeletedObjects().iterator(); it.hasNext();) {
				OmeaObjectId id = (OmeaObjectId) it.next();
				if ("tasks".equals(id.getPool().getId())) {
					Object key = ((SimplePool.Id) id).getKey();
					// _removeTask throws IllegalArgumentException when the ID is no longer in the
					// map, for example after a local removeTask.
					_removeTask((Long) key);
				}
			}
		}

	}

	/**
	 * Months are 1-based here and converted by getDate. The call goes through the five-argument
	 * overload, so the task starts inactive.
	 */
	public Long addTask(Long objectID, Long year, Long month, Long day, Long hour, Long minute, Long second, Long period, String title, String comment) throws PalioException {
		return addTask(objectID, Scheduler.getDate(year.intValue(), month.intValue(), day.intValue(), hour.intValue(), minute.intValue(), second.intValue()), period,
				title, comment);
	}

	public Long addTask(Long objectID, Date startDate, Long period, String title, String comment, Long groupID, Boolean active) throws PalioException {

		Date palioDate = new Date();
		// A start date in the past is clamped to now, so a task dated yesterday becomes due at the
		// first scan after creation.
		if (startDate.getTime() < palioDate.getTime()) {
			startDate = palioDate;
		}

		// The ID comes from the P_TASKS_S sequence. The row is inserted before the map entry, so a
		// failed insert leaves the map unchanged. A null active throws NullPointerException at
		// booleanValue.
		Long taskId = instance.getPalioConnector().getSequence("P_TASKS_S");
		instance.getPalioConnector().write(
				"insert into P_TASKS (ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID) values(?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { taskId, title, comment, startDate, period, objectID, active.booleanValue() ? ACTIVE : NOT_ACTIVE, groupID });
		PalioTask pt = new PalioTask(taskId, objectID, startDate, period, null, active.booleanValue());
		synchronized (palioTasks) {
			palioTasks.put(taskId, pt);
		}
		return taskId;
	}

	public Long addTask(Long objectID, Date startDate, Long period, String title, String comment, Boolean active) throws PalioException {
		return addTask(objectID, startDate, period, title, comment, null, active);
	}

	public Long addTask(Long objectID, Date startDate, Long period, String title, String comment) throws PalioException {
		// Defaults to an inactive task.
		return addTask(objectID, startDate, period, title, comment, Boolean.FALSE);
	}

	/**
	 * Reads every row straight from the table, not from the map.
	 */
	public LinkedList getTasks() throws PalioException {
		return instance.getPalioConnector().read(
				"select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID from P_TASKS");
	}

	public Object[] getTask(Long taskId) throws PalioException {
		// The third array gives per-column type hints: Long for ID, PERIOD, OBJECT_ID and
		// GROUP_ID, and Date for START_DATE.
		return instance.getPalioConnector().readLine(
				"select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID from P_TASKS where ID = ?", new Object[] { taskId },
				new Object[] { "Long", null, null, "Date", "Long", "Long", null, "Long" });
	}

	/**
	 * Uses the map only to check that the task exists. The name is stored only in the table.
	 */
	public void setTaskName(Long taskId, String name) throws PalioException {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null) {
			instance.getPalioConnector().write("update p_tasks set name = ? where id = ?", new Object[] { name, taskId });
		} else
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
	}

	/**
	 * Writes without checking that the task exists.
	 */
	public void setTaskDescription(Long taskId, String description) throws PalioException {
		instance.getPalioConnector().write("update p_tasks set description = ? where id = ?", new Object[] { description, taskId });
	}

	/**
	 * An unknown ID is ignored without error. The table is written only when the flag actually
	 * changes.
	 */
	public void setTaskActive(Long taskId, Boolean active) throws PalioException {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null) {
			if (active.booleanValue() != pt.isActive()) {
				pt.setActive(active.booleanValue());
				instance.getPalioConnector().write("update P_TASKS set ACTIVE = ? where ID = ?", new Object[] { active.booleanValue() ? ACTIVE : NOT_ACTIVE, taskId });
			}
		}
	}

	public void setTaskObject(Long taskId, Long objectId) throws PalioException {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null) {
			pt.setObjectId(objectId);
			instance.getPalioConnector().write("update P_TASKS set OBJECT_ID = ? where ID = ?", new Object[] { objectId, taskId });
		} else
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
	}

	/**
	 * Removes the task from the map first and deletes the row only if an entry was there.
	 */
	public void removeTask(Long taskId) throws PalioException {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.remove(taskId);
		}
		if (pt != null)
			instance.getPalioConnector().write("delete from P_TASKS where ID = ?", new Object[] { taskId });
		else
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
	}

	public Long getTaskObject(Long taskId) throws PalioException {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null)
			return pt.getObjectId();
		else
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
	}

	public boolean isTaskActive(Long taskId) {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null)
			return pt.isActive();
		else
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
	}

	public void setTaskStartDate(Long taskId, Date date) throws PalioException {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null) {
			pt.setStartDate(date);
			instance.getPalioConnector().write("update P_TASKS set START_DATE = ? where ID = ?", new Object[] { date, taskId });
		} else
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
	}

	public void setTaskPeriod(Long taskId, Long period) throws PalioException {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null) {
			pt.setPeriod(period);
			instance.getPalioConnector().write("update P_TASKS set PERIOD = ? where ID = ?", new Object[] { period, taskId });
		} else
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
	}

	/**
	 * Only interrupts a runner that exists; otherwise it does nothing.
	 */
	public void interruptTask(Long taskId) {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null)
			pt.interrupt();
		else
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
	}

	/**
	 * Returns null when no runner is attached.
	 */
	public String getTaskRunningState(Long taskId) {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null) {
			Thread.State state = pt.getRunningState();
			return state != null ? state.toString() : null;
		} else
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
	}

	private static Date getDate(int y, int m, int d, int h, int min, int s) {
		// GregorianCalendar months are zero-based, so m = 3 becomes 2, which is March.
		return new GregorianCalendar(y, m - 1, d, h, min, s).getTime();
	}

	/**
	 * Unlike the public accessors, returns null for an unknown ID instead of throwing.
	 */
	public PalioTask _getTask(Long taskId) {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		return pt;
	}

	private void _addTask(Long taskId, Long objectId, Date startDate, Long taskPeriod, Long groupId, boolean isActive) {
		PalioTask pt = new PalioTask(taskId, objectId, startDate, taskPeriod, groupId, isActive);
		synchronized (palioTasks) {
			palioTasks.put(taskId, pt);
		}
	}

	private void _removeTask(Long taskId) {
		synchronized (palioTasks) {
			if (palioTasks.remove(taskId) == null) {
				throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
			}
		}
	}

	/**
	 * The looked-up task is changed outside the map lock, field by field.
	 */
	private void _updateTask(Long taskId, Long objectId, Date startDate, Long taskPeriod, Long groupId, boolean isActive) {
		PalioTask pt;
		synchronized (palioTasks) {
			pt = palioTasks.get(taskId);
		}
		if (pt != null) {
			pt.setObjectId(objectId);
			pt.setStartDate(startDate);
			pt.setPeriod(taskPeriod);
			pt.setGroupId(groupId);
			pt.setActive(isActive);
		} else {
			throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
		}
	}

	private class PalioTaskRunner extends Thread {

		private final PalioTask pt;

		public PalioTaskRunner(PalioTask pt) {
			// Runs on the master thread inside the map lock. Setting pt.runner here, before
			// start(), makes canRun return false on the next scan even if run() has not begun.
			super("jPALIO - " + instance.getName() + " - Scheduler task ID=" + pt.taskID);
			setDaemon(true);
			this.pt = pt;
			pt.runner = this;
			pt.lastState = Thread.State.NEW;
		}

		public void run() {
			Logger.getLogger(instance, "scheduler").info(PResources.get("Module.Scheduler.Message.StartingTask") + pt.taskID);

			long startTime = pt.startDate.getTime();
			long now = System.currentTimeMillis();

			// Period is in milliseconds. The result is the first slot strictly after now, so
			// missed slots are skipped. Example: start 1000, period 60000, now 130000 gives
			// 129000/60000 = 2, plus 1 is 3, so the next run is 1000 + 180000 = 181000.
			long nextRun = startTime + ((now - startTime) / pt.period + 1) * pt.period;
			Date next = new Date(nextRun);

			Logger.getLogger(instance, "scheduler").debug(
					MessageFormat.format("ID:{0,number,#}; period:{1}s; startDate:{2}; nextDate:{3}", pt.taskID, new Long(pt.period / 1000), DEFAULT_DATE_FORMAT.format(pt.startDate), DEFAULT_DATE_FORMAT.format(next)));

			// The in-memory date moves forward before the table write, so a failed write still
			// prevents a rerun for this slot.
			pt.startDate = next;

			try {
				instance.getPalioConnector().write("update P_TASKS set START_DATE=? where ID=?", new Object[] { pt.startDate, pt.taskID });
				if ( pt.period >= 60000){
					// notify the designer only for tasks with a period of at least one minute
					TransactionNoticeDeliverConfirmation transactionNoticeDeliverConfirmation = DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null,
						Collections.singleton(((SimplePool) PalioMetaData.getInstance().getPool("tasks")).getObjectId(pt.taskID)), null);
					// The ID is recorded before delivery is confirmed, so the listener can
					// recognize and skip this notice when the commit arrives.
					Object transactionId = transactionNoticeDeliverConfirmation.getNotice().getTransactionId();
					transactions.add(transactionId);				
					transactionNoticeDeliverConfirmation.confirmNoticeDelivered();
				}

			} catch (Throwable t) {
				Logger.getLogger(instance, "scheduler").error(PResources.get("Module.Scheduler.Error.UnableToUpdateStartDate") + pt.taskID, t);
			}

			try {

				Logger.getLogger(instance, "scheduler").info(PResources.get("Module.Scheduler.Message.TaskStarted") + pt.taskID);
				// Binds a fresh Current for this instance to the runner thread before the object
				// executes.
				Instance.setCurrent(new Current(instance));
				MethodCaller.enableTryHandling();
				// params is null for tasks built from the table or by the listener.
				instance.getObject(pt.objectID).execute(pt.params);
				Logger.getLogger(instance, "scheduler").info(PResources.get("Module.Scheduler.Message.TaskExecuted") + pt.taskID);
			} catch (Throwable t) {
				Logger.getLogger(instance, "scheduler").error(PResources.get("Module.Scheduler.Error.TaskExecutionError") + pt.taskID, t);
			} finally {
				// Clearing the runner lets canRun start the task again once the new start date
				// passes.
				pt.runner = null;
			}
		}
	}

	/**
	 * Shared between the master scan, the runner threads and the public setters, which read and
	 * write its fields without a common lock.
	 */
	public class PalioTask {

		private Long taskID;
		private Long objectID;
		private Object[] params;
		private boolean isActive;
		private Long groupID;
		private Date startDate;
		private Long period;
		private Thread runner;
		/**
		 * Last runner state that was reported, used so a warning is logged only when the state
		 * changes.
		 */
		private Thread.State lastState = Thread.State.NEW;

		public PalioTask(Long taskID, Long objectID, Object[] params, Date startDate, Long period, Long groupID, boolean isActive) {
			this.taskID = taskID;
			this.objectID = objectID;
			this.params = params;
			this.startDate = startDate;
			this.period = period;
			this.groupID = groupID;
			this.isActive = isActive;
		}

		public PalioTask(Long taskId, Long objectId, Date startDate, Long taskPeriod, Long groupId, boolean isActive) {
			this(taskId, objectId, null, startDate, taskPeriod, groupId, isActive);
		}

		public Long getTaskId() {
			return taskID;
		}

		public Long getObjectId() {
			return objectID;
		}

		public void setObjectId(Long objectID) {
			this.objectID = objectID;
		}

		public Object[] getParams() {
			return params;
		}

		public boolean isActive() {
			return isActive;
		}

		public void setActive(boolean isActive) {
			this.isActive = isActive;
		}

		public Long getPeriod() {
			return period;
		}

		public void setPeriod(Long period) {
			this.period = period;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public Date getStartDate() {
			return startDate;
		}

		public void setGroupId(Long groupID) {
			this.groupID = groupID;
		}

		public Long getGroupId() {
			return groupID;
		}

		/**
		 * Returns true only for an active task whose start date has passed and which has no
		 * runner. While a runner is attached, each change in its state, such as RUNNABLE to
		 * TIMED_WAITING, logs one warning.
		 */
		public boolean canRun() {
			if (isActive && System.currentTimeMillis() > startDate.getTime()) {
				Thread r = this.runner;
				if (r == null) {
					return true;
				} else {
					Thread.State nowState = r.getState();
					if (lastState != nowState) {
						lastState = nowState;
						Logger.getLogger(instance, "scheduler").warn(
								new StringBuffer(100).append(PResources.get("Module.Scheduler.Warning.TaskExecuting")).append(taskID).append(" | ").append(lastState).toString());
					}
				}
			}
			return false;
		}

		public Thread getRunner() {
			return runner;
		}

		public void interrupt() {
			// The runner thread can clear the field between the check and the call; the catch
			// absorbs the resulting NullPointerException.
			if (runner != null) {
				try {
					runner.interrupt();
				} catch (NullPointerException e) {
				}
			}
		}

		/**
		 * Same null guard as interrupt; returns null when no runner is attached.
		 */
		public Thread.State getRunningState() {
			if (runner != null) {
				try {
					return runner.getState();
				} catch (NullPointerException e) {
				}
			}
			return null;
		}

		/**
		 * Same guard again; returns null when no runner is attached.
		 */
		public StackTraceElement[] getRunningStackTrace() {
			if (runner != null) {
				try {
					return runner.getStackTrace();
				} catch (NullPointerException e) {
				}
			}
			return null;
		}

	}

}
