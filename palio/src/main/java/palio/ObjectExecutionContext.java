package palio;

import java.util.HashMap;

import palio.pelements.PObject;

/**
 * One frame of an object call: the executed object, its arguments and its local variables.
 */
public final class ObjectExecutionContext
{
  private final PObject object;
  private final Object[] args;
  private final HashMap locals;

  public ObjectExecutionContext(PObject object, Object[] args)
  {
    this(object, args, new HashMap());
  }

  private ObjectExecutionContext(PObject object, Object[] args, HashMap locals)
  {
    this.object = object;
    this.args = args;
    this.locals = locals;
  }

  public PObject getObject()
  {
    return object;
  }

  public Object[] getArgs()
  {
    return args;
  }

  public HashMap getLocals()
  {
    return locals;
  }

  /**
   * Copy with own local variables, for another thread
   */
  ObjectExecutionContext copy()
  {
    // The map is locked while copying, so writers that also lock it cannot change it mid-copy. The
    // object and args stay shared with the original.
    synchronized (locals)
    {
      return new ObjectExecutionContext(object, args, new HashMap(locals));
    }
  }
}
