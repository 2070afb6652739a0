/*
 * Stand-in for the maker's absent torn framework, written from the project's calls.
 */
package torn.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Format handlers of the common value classes.
 */
public final class FormatHandlers
{
  private FormatHandlers() {}

  private static final FormatHandler STRING = new FormatHandler() {
    public String format(Object value) { return value == null ? null : value.toString(); }
    public Object parse(String text) { return text; }
  };

  private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

  public static FormatHandler stringFormatHandler()
  {
    return STRING;
  }

  /**
   * Returns the handler of the given class: String, the number classes, Boolean,
   * Character and Date.
   * @throws IllegalArgumentException for any other class
   */
  public static FormatHandler formatHandlerForClass(final Class c)
  {
    if (c == String.class)
      return STRING;
    if (c == Date.class)
      return new FormatHandler() {
        public String format(Object value)
        {
          return value == null ? null : new SimpleDateFormat(DATE_PATTERN).format((Date) value);
        }
        public Object parse(String text) throws ParseException
        {
          return text == null ? null : new SimpleDateFormat(DATE_PATTERN).parse(text);
        }
      };
    if (c == Long.class || c == Integer.class || c == Short.class || c == Byte.class
        || c == Double.class || c == Float.class || c == BigInteger.class || c == BigDecimal.class
        || c == Boolean.class || c == Character.class)
      return new FormatHandler() {
        public String format(Object value)
        {
          return value == null ? null : value.toString();
        }
        public Object parse(String text) throws ParseException
        {
          if (text == null)
            return null;
          try
          {
            if (c == Long.class) return Long.valueOf(text.trim());
            if (c == Integer.class) return Integer.valueOf(text.trim());
            if (c == Short.class) return Short.valueOf(text.trim());
            if (c == Byte.class) return Byte.valueOf(text.trim());
            if (c == Double.class) return Double.valueOf(text.trim());
            if (c == Float.class) return Float.valueOf(text.trim());
            if (c == BigInteger.class) return new BigInteger(text.trim());
            if (c == BigDecimal.class) return new BigDecimal(text.trim());
            if (c == Character.class)
            {
              if (text.length() != 1)
                throw new ParseException("One character expected: " + text, 0);
              return Character.valueOf(text.charAt(0));
            }
            if ("true".equalsIgnoreCase(text)) return Boolean.TRUE;
            if ("false".equalsIgnoreCase(text)) return Boolean.FALSE;
            throw new ParseException("Boolean expected: " + text, 0);
          }
          catch (NumberFormatException e)
          {
            throw new ParseException(c.getName() + " expected: " + text, 0);
          }
        }
      };
    throw new IllegalArgumentException("No format handler for " + c);
  }
}
