/*
 * Serializable description of one public module method, holding its parameter types, name and
 * return type, as returned to remote clients that list a module's functions.
 */
package palio.services.modules;

import java.io.Serializable;

public class PalioFunctionEntry implements Serializable
{
  static final long serialVersionUID = -4771042908646873062L;


  public final Class argumentTypes[];
  public final String methodName;
  public final Class resultType;


  public PalioFunctionEntry(Class[] argumentTypes, String methodName,
                            Class resultType)
  {
    this.argumentTypes = argumentTypes;
    this.methodName = methodName;
    this.resultType = resultType;
  }
}
