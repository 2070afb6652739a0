/*
 * Resolves parameter values before a call. MethodCaller and PObject callers are replaced by the
 * result of running them, arrays are resolved element by element into new arrays, and any other
 * value passes through unchanged.
 */
package palio.compiler;

import palio.PalioException;

/**
 * Kontener parametrów metody, konstruktora lub operacji.
 */
public class ParamsContainer
{
  protected static Object prepareParam(Object p)
    throws PalioException
  {
    if(p instanceof MethodCaller)
    {
      return ((MethodCaller)p).invoke();
    }
    else if(p instanceof PObjectByIdCaller)
    {
      return ((PObjectByIdCaller)p).execute();
    }
    else if(p instanceof PObjectByCodeCaller)
    {
      return ((PObjectByCodeCaller)p).execute();
    }
    else if(p instanceof Object[])
    {
      return ParamsContainer.prepareParams((Object [])p);
    }
    return p;
  }

  protected static Object[] prepareParams(Object params[])
    throws PalioException
  {
    // A null array stays null; otherwise a fresh array of the same length is filled, and the input
    // array is only read.
    if(params==null)
      return null;
    Object helpParams[]=new Object[params.length];
    for(int i=0;i < params.length;i++)
      helpParams[i]=prepareParam(params[i]);
    return helpParams;
  }
}
