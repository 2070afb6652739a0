/*
 * Stand-in for the maker's absent torn framework, written from the project's calls.
 */
package torn.omea.utils;

/**
 * Thread helpers.
 */
public final class Threads
{
  private Threads() {}

  /**
   * Runs the task in a new named thread and returns at once.
   * @param daemon whether the thread is a daemon thread
   */
  public static void startAsynchronous(String name, boolean daemon, Runnable task)
  {
    Thread thread = new TraceableThread(task, name);
    thread.setDaemon(daemon);
    thread.start();
  }
}
