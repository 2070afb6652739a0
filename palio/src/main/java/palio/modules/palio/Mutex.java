package palio.modules.palio;

/**
 * Named lock of a <code>MutexMap</code>, counting the threads that hold or wait for it.
 */
public class Mutex
{
  private final Object key;
  /**
   * Starts at zero and has no synchronization of its own. Nothing stops it from going negative.
   */
  private int refCount;

  public Mutex(Object key)
  {
    this.key = key;
  }

  public Object getKey()
  {
    return key;
  }

  public int getRefCount()
  {
    return refCount;
  }

  public void incRefCount()
  {
    refCount++;
  }

  public void decRefCount()
  {
    refCount--;
  }
}
