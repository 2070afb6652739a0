/*
 * Lets a remote client inspect or interrupt tasks of the instance's "scheduler" module by task id.
 * GET_STATE replies with the runner thread's state and stack trace, or null when the task has no
 * runner. STOP interrupts the runner if present and confirms. Unknown task ids and operation names
 * are answered with a PalioException.
 */
package palio.services.designer;

import palio.Instance;
import palio.PalioException;
import palio.modules.Scheduler;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class SchedulerAgent implements ServiceAgent
{
  private final Instance instance;


  public SchedulerAgent(Instance instance)
  {
    this.instance = instance;
  }


  public void removeNotificationListener(User listener)
  {
    // nothing to do here, ignored
  }


  public void addNotificationListener(User listener)
  {
    // nothing to do here, ignored
  }


  /**
   * GET_STATE replies with any Throwable it meets, while STOP replies only with a PalioException;
   * other errors from STOP leave handleCall.
   */
  public void handleCall(Object call, Call response) throws OmeaException
  {
    String command = (String)((Object [])call)[0];

    if (command.equals("GET_STATE")) {
      Long taskId = (Long)((Object [])call)[1];

      try {
        final Scheduler.PalioTask task = ((Scheduler)instance.getModule("scheduler"))._getTask(taskId);
        if (task == null)
          throw new PalioException("No such task (id = " + taskId + ')');

        final Thread runner = task.getRunner();

        if (runner == null)
          response.say(null);
        else
          response.say(new Object[]{runner.getState(), runner.getStackTrace()});
      }
      catch (Throwable t) {
        response.say(t);
      }
    }
    else
    if (command.equals("STOP")) {
      Long taskId = (Long)((Object [])call)[1];

      try {
        final Scheduler.PalioTask task = ((Scheduler)instance.getModule("scheduler"))._getTask(taskId);
        if (task == null)
          throw new PalioException("No such task (id = " + taskId + ')');

        final Thread runner = task.getRunner();
        // Interrupting only signals the thread, so the task stops only if its code reacts to the
        // interrupt. Confirmation is sent even when the task has no runner.
        if (runner != null)
          runner.interrupt();

        response.say(CallParts.CONFIRMATION);
      }
      catch (PalioException e) {
        response.say(e);
      }
    }
    else {
      response.say(new PalioException("Unknown operation type: " + command));
    }
  }
}
