/*
 * Serializable record of a module's registered name, implementation class name and version, sent
 * to clients that list modules.
 */
package palio.services.modules;

import java.io.Serializable;

public class PalioModuleEntry implements Serializable
{
  static final long serialVersionUID = -8144187220666369597L;


  public final String className;
  public final String name;
  public final String version;


  /**
   * The arguments come name first, then class name, which differs from the field order.
   */
  public PalioModuleEntry(String name, String className, String version)
  {
    this.className = className;
    this.name = name;
    this.version = version;
  }
}
