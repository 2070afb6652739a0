/*
 * Checks that the scheduler module exists only in an instance whose configuration names it. It
 * starts that instance and adds an active task whose object inserts a marker row into
 * P_GLOBAL_PARAMS. It then waits for the marker and checks that START_DATE moved forward by one
 * period. Cleanup in finally removes the task, the marker and the stored objects.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestInstance;
import palio.connectors.PalioConnectable;

/**
 * The scheduler module runs where the instance configuration names it: a due task runs its
 * object and its START_DATE moves on by the period.
 */
class SchedulerRunTest
{
  @Test
  void configuredSchedulerRunsADueTaskAndMovesItsStartDate() throws Exception
  {
    // The shared test instance's configuration has no scheduler module, so asking for one fails.
    assertThrows(PalioException.class, () -> TestInstance.get().getModule("scheduler"));
    Instance inst = TestInstance.start("scheduled", TestInstance.CONFIG.replace("</instance>", "<module name=\"scheduler\"/></instance>"));
    PalioConnectable db = inst.getPalioConnector();
    // Clears any marker left by an earlier run, so only this run's task can satisfy the wait
    // below.
    db.write("delete from P_GLOBAL_PARAMS where NAME='TEST_TASK_RAN'");
    TestInstance.putObject(990401, "TEST_TASK", "$sql.write(\"insert into P_GLOBAL_PARAMS (NAME) values ('TEST_TASK_RAN')\")");
    Long task = null;
    try
    {
      // Waits at most 10 s for the module manager before asking for the module.
      for (int i = 0; i < 100 && inst.getModuleManager() == null; i++)
        Thread.sleep(100);
      Scheduler scheduler = (Scheduler) inst.getModule("scheduler");
      long before = System.currentTimeMillis();
      // The start is now and the period is 3600000 ms, so the task is due at once.
      task = scheduler.addTask(990401L, new Date(before), 3600000L, "test task", null, Boolean.TRUE);
      for (int i = 0; i < 300 && db.readLine("select NAME from P_GLOBAL_PARAMS where NAME='TEST_TASK_RAN'") == null; i++)
        Thread.sleep(100);
      assertEquals("TEST_TASK_RAN", db.readLine("select NAME from P_GLOBAL_PARAMS where NAME='TEST_TASK_RAN'")[0]);
      Date next = (Date) db.readLine("select START_DATE from P_TASKS where ID=?", new Object[] {task})[0];
      // If before is 1000000, the next start must be at least 4599000: one period later, allowing
      // 1000 ms less.
      assertTrue(next.getTime() >= before + 3600000L - 1000, next.toString());
      scheduler.removeTask(task);
    }
    finally
    {
      // task stays null if addTask failed, so there is no row to delete.
      if (task != null)
        db.write("delete from P_TASKS where ID=?", new Object[] {task});
      db.write("delete from P_GLOBAL_PARAMS where NAME='TEST_TASK_RAN'");
      TestInstance.removeObjects();
    }
  }
}
