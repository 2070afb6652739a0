/*
 * Checks that a Scheduler built on the shared instance keeps its task list in step with P_TASKS
 * rows as the designer server reports their creation, change and deletion. It also checks that a
 * run of an active task moves its START_DATE and produces a committed notice naming the task. A
 * listener on the designer context gathers committed notices in a thread-safe list that the test
 * polls. The task row is always deleted in finally, even if an assertion fails.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.TestInstance;
import palio.connectors.PalioConnectable;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * The scheduler follows the designer's changes of P_TASKS (notices of the designer's context) and tells
 * the designer when a run moved a task's start date.
 */
class SchedulerNoticesTest
{
  @Test
  void followsTaskChangesAndNotifiesItsRuns() throws Exception
  {
    Instance instance = TestInstance.get();
    PalioConnectable db = instance.getPalioConnector();
    // The object the task runs; it only prints "ran".
    TestInstance.putObject(990210, "TEST_DESIGNER_TASK", "ran");
    ServerContext designer = DesignerServices.getPalioDesignerServer(instance);
    final List<TransactionNotice> notices = new CopyOnWriteArrayList<TransactionNotice>();
    // The test polls this list while notices arrive on other threads, hence the copy-on-write
    // list.
    ContextListener listener = new ContextListener()
    {
      public void contextOpened() {}
      public void contextClosed() {}
      public void transactionCommited(TransactionNotice notice) { notices.add(notice); }
    };
    designer.addContextListener(listener);
    Long id = db.getSequence("P_TASKS_S");
    // This ID from the designer's "tasks" pool is how every notice below identifies the new row.
    OmeaObjectId task = ((SimplePool) PalioMetaData.getInstance().getPool("tasks")).getObjectId(id);
    // Starting one second in the past makes the task due as soon as it becomes active.
    Date start = new Date(System.currentTimeMillis() - 1000);
    try
    {
      Scheduler scheduler = new Scheduler(instance);
      // The row is inserted inactive ('N'), so the scheduler loads it without running it.
      db.write("insert into P_TASKS (ID, NAME, START_DATE, PERIOD, OBJECT_ID, ACTIVE) values (?, 'designer task', ?, 60000, 990210, 'N')",
               new Object[] {id, start});
      // The notice naming the task in its first set is resent every 100 ms, for at most 100 tries,
      // until the scheduler has loaded the task.
      for (int i = 0; i < 100 && scheduler._getTask(id) == null; i++)
      {
        designer.createExternalTransactionNotice(Collections.singleton(task), null, null).confirmNoticeDelivered();
        Thread.sleep(100);
      }
      assertNotNull(scheduler._getTask(id));
      assertFalse(scheduler._getTask(id).isActive());
      // A loaded task that has not run has no running state, while an ID of -1 is rejected.
      assertNull(scheduler.getTaskRunningState(id));
      assertThrows(IllegalArgumentException.class, () -> scheduler.getTaskRunningState(-1L));

      db.write("update P_TASKS set ACTIVE = 'Y' where ID = ?", new Object[] {id});
      // Clearing the list means only notices from the update onward are counted.
      notices.clear();
      // Here the task goes in the second set, paired with the update. The change is asserted right
      // after delivery, with no polling.
      designer.createExternalTransactionNotice(null, Collections.singleton(task), null).confirmNoticeDelivered();
      assertTrue(scheduler._getTask(id).isActive());

      // the master starts runs 10 s after loading; a run moves START_DATE and tells the designer
      boolean told = false;
      for (int i = 0; i < 200 && !told; i++)
      {
        Thread.sleep(100);
        for (TransactionNotice notice : notices)
          told |= notice.getChangedObjects().contains(task) && notices.indexOf(notice) > 0;
      }
      assertTrue(told);
      assertTrue(((Date) db.readLine("select START_DATE from P_TASKS where ID = ?", new Object[] {id})[0]).after(start));

      db.write("delete from P_TASKS where ID = ?", new Object[] {id});
      designer.createExternalTransactionNotice(null, null, Collections.singleton(task)).confirmNoticeDelivered();
      // The delete notice puts the task in the third set, and the scheduler drops it.
      assertNull(scheduler._getTask(id));
    }
    finally
    {
      designer.removeContextListener(listener);
      // This delete is repeated here so a failed assertion still leaves no task row behind.
      db.write("delete from P_TASKS where ID = ?", new Object[] {id});
    }
  }
}
