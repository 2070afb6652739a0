package palio.compiler;

/**
 * Compiled block of Palio code passed as a value; executed when the receiver decides
 * (e.g. <code>$if(cond, {...})</code>).
 */
public class PalioCode
{
  /**
   * Holds the list passed in as the same reference; the constructor makes no copy.
   */
  public final java.util.LinkedList code;

  public PalioCode(java.util.LinkedList code)
  {
    this.code = code;
  }

  public String toString()
  {
    return "{" + code + "}";
  }
}
