/*
 * Stand-in for the maker's absent torn framework, written from the project's calls.
 */
package torn.omea.utils;

/**
 * A process run in a thread of its own by {@link #start()}. {@link #cancel()} only marks it
 * cancelled: the process looks at {@link #isCanceled()} and ends by throwing a CanceledException.
 */
public abstract class BackgroundProcess
{
  public static class CanceledException extends Exception
  {
  }

  private final String name;
  private volatile boolean canceled;

  protected BackgroundProcess(String name)
  {
    this.name = name;
  }

  public abstract void performProcess() throws CanceledException;

  public String getName()
  {
    return name;
  }

  public void start()
  {
    new TraceableThread(new Runnable() {
      public void run()
      {
        BackgroundProcess.this.run();
      }
    }, name).start();
  }

  /** The body of the thread: the process, which may end cancelled. */
  protected void run()
  {
    try {
      performProcess();
    } catch (CanceledException e) {
      // the process stopped as asked
    }
  }

  public void cancel()
  {
    canceled = true;
  }

  public boolean isCanceled()
  {
    return canceled;
  }
}
