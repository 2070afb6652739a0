/*
 * Boxed Long constants for zero, one, minus one and three, shared as ready-made objects.
 */
package palio;

/**
 * Shared boxed constants.
 */
public interface Constants
{
  public static final Long LONG_ZERO = Long.valueOf(0);
  public static final Long LONG_ONE = Long.valueOf(1);
  public static final Long LONG_MINUS_ONE = Long.valueOf(-1);
  public static final Long LONG_THREE = Long.valueOf(3);
}
