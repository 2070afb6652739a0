/*
 * Stand-in for the maker's absent torn framework, written from the project's calls.
 */
package torn.util;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Small static helpers on arrays and collections.
 */
public final class CollectionUtils
{
  private CollectionUtils() {}

  /**
   * Tells whether the array holds an element equal to the given one (null-safe).
   */
  public static boolean contains(Object[] array, Object element)
  {
    if (array == null)
      return false;
    for (int i = 0; i < array.length; i++)
      if (element == null ? array[i] == null : element.equals(array[i]))
        return true;
    return false;
  }

  /**
   * The values of the function for the elements of the array, in their order.
   */
  public static Object[] mapArray(Object[] array, Function function)
  {
    Object[] result = new Object[array.length];
    for (int i = 0; i < array.length; i++)
      result[i] = function.invoke(array[i]);
    return result;
  }

  /**
   * Set sum of two collections: the elements of the first, then those of the second
   * that are not in the first, in their order.
   */
  public static Collection sum(Collection a, Collection b)
  {
    LinkedHashSet result = new LinkedHashSet();
    if (a != null)
      result.addAll(a);
    if (b != null)
      result.addAll(b);
    return result;
  }

  /**
   * Concatenation of arrays into one <code>Object[]</code>.
   */
  public static Object[] join(Object[] a, Object[] b)
  {
    return join(new Object[][] {a, b});
  }

  public static Object[] join(Object[] a, Object[] b, Object[] c)
  {
    return join(new Object[][] {a, b, c});
  }

  private static Object[] join(Object[][] arrays)
  {
    int length = 0;
    for (int i = 0; i < arrays.length; i++)
      if (arrays[i] != null)
        length += arrays[i].length;
    Object[] result = new Object[length];
    int pos = 0;
    for (int i = 0; i < arrays.length; i++)
      if (arrays[i] != null)
      {
        System.arraycopy(arrays[i], 0, result, pos, arrays[i].length);
        pos += arrays[i].length;
      }
    return result;
  }
}
