/*
 * Stand-in for the maker's absent torn framework, written from the project's calls.
 */
package torn.omea.utils;

import java.util.Arrays;

/**
 * Small static helpers.
 */
public final class JavaUtils
{
  private JavaUtils() {}

  /**
   * True for null and for the empty string.
   */
  public static boolean isEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  /**
   * Compares two passwords, each given as a String or a byte[] (e.g. a digest).
   * A null password equals an empty one.
   */
  public static boolean comparePasswords(Object a, Object b)
  {
    if (a instanceof String)
      a = ((String) a).getBytes();
    if (b instanceof String)
      b = ((String) b).getBytes();
    byte[] x = a == null ? new byte[0] : (byte[]) a;
    byte[] y = b == null ? new byte[0] : (byte[]) b;
    return Arrays.equals(x, y);
  }

  /**
   * The text of an object id, as its pool's parseId reads it back (DS_HISTORY.OBJECT_ID).
   */
  public static String format(Object id)
  {
    return String.valueOf(id);
  }
}
