/*
 * Stand-in for the maker's absent torn framework, written from the project's calls.
 */
package torn.util;

/**
 * Mutable integer holder (used as a per-thread counter).
 */
public class Int
{
  public int value;

  public Int(int value)
  {
    this.value = value;
  }

  public String toString()
  {
    return String.valueOf(value);
  }
}
