/*
 * Exception carrying a returned value, which whoever catches it reads back through
 * getReturnedValue.
 */
package palio.compiler;

import palio.PalioException;

public class ReturnException extends palio.PalioException
{
  private final Object returnedValue;

  public Object getReturnedValue()
  {
    return returnedValue;
  }

  public ReturnException(Object returnedValue)
  {
    this.returnedValue=returnedValue;
  }

}
