/*
 * Stand-in for the maker's absent torn framework, written from the project's calls.
 */
package torn.util;

import java.text.ParseException;

/**
 * Converts values of one class to text and back.
 */
public abstract class FormatHandler
{
  public abstract String format(Object value);

  public abstract Object parse(String text) throws ParseException;
}
