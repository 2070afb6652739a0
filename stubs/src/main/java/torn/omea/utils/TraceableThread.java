/*
 * Stand-in for the maker's absent torn framework, written from the project's calls.
 */
package torn.omea.utils;

/**
 * Thread that remembers the stack of the thread which created it and prints it
 * with any exception the thread dies of, so that the origin of the work is known.
 */
public class TraceableThread extends Thread
{
  private final Throwable origin = new Throwable("Thread started from here");

  public TraceableThread()
  {
    super();
  }

  public TraceableThread(Runnable target, String name)
  {
    super(target, name);
  }

  {
    setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e)
      {
        System.err.println("Exception in thread \"" + t.getName() + "\"");
        e.printStackTrace();
        origin.printStackTrace();
      }
    });
  }
}
