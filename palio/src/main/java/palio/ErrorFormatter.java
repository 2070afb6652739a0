package palio;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes script errors into the output of the executed code.
 */
public abstract class ErrorFormatter
{
  /**
   * Writes one error
   * @param out output of the executed code
   * @param elementName what failed (a label, e.g. "Error in method ")
   * @param elementId which element failed (method name, object id, position), may be null
   * @param message error message, may be null
   * @param parameter value completing the message, may be null
   * @param details further details: a Throwable (its stack trace is written) or any value, may be null
   */
  public abstract void writeError(PrintWriter out, String elementName, Object elementId,
                                  String message, Object parameter, Object details);

  /**
   * Errors as a red HTML block, for pages
   */
  public static final ErrorFormatter HTML_STYLE = new ErrorFormatter()
  {
    public void writeError(PrintWriter out, String elementName, Object elementId,
                           String message, Object parameter, Object details)
    {
      // Every text part is HTML-escaped before printing, so messages and traces cannot inject
      // markup into the page.
      out.print("<div class=\"palio-error\" style=\"color:red\"><b>");
      out.print(escape(elementName));
      if (elementId != null)
      {
        // A space is added only if neither side supplies one. "Error in method " + "foo" stays as
        // is, while "Object" + 12 becomes "Object 12".
        if (elementName.length() > 0 && !Character.isWhitespace(elementName.charAt(elementName.length() - 1))
            && !elementId.toString().startsWith(" "))
          out.print(' ');
        out.print(escape(elementId.toString()));
      }
      out.print("</b>");
      if (message != null)
      {
        out.print(": ");
        out.print(escape(message));
        // A parameter is printed only together with a message. Without a message it is dropped.
        if (parameter != null)
          out.print(" " + escape(parameter.toString()));
      }
      if (details != null)
      {
        out.print("<pre>");
        if (details instanceof Throwable)
        {
          StringWriter trace = new StringWriter();
          // The trace is collected in full first so it can be escaped as one string.
          printStackTrace(new PrintWriter(trace), (Throwable) details);
          out.print(escape(trace.toString()));
        }
        else
          out.print(escape(details.toString()));
        out.print("</pre>");
      }
      out.println("</div>");
    }
  };

  /**
   * Prints the stack trace of the throwable
   */
  public static void printStackTrace(PrintWriter out, Throwable t)
  {
    // Flushes so the whole trace reaches the underlying writer before the caller reads or
    // continues it.
    t.printStackTrace(out);
    out.flush();
  }

  /**
   * Only < > & and " are replaced. All other characters pass through unchanged.
   */
  private static String escape(String s)
  {
    StringBuffer buf = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '&': buf.append("&amp;"); break;
        case '"': buf.append("&quot;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }
}
