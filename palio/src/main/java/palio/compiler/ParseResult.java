package palio.compiler;

/**
 * Result of a parser step: the parsed value and the index of the first character after it.
 */
public class ParseResult
{
  public final Object result;
  /**
   * end is exclusive; a comment skip from tryComment carries a null result.
   */
  public final int end;

  public ParseResult(Object result, int end)
  {
    this.result = result;
    this.end = end;
  }
}
