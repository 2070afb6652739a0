/*
 * Logical, bitwise and comparison operators for scripts, as static methods overloaded on Long,
 * BigDecimal, String, byte[], Date and Boolean. Boolean results are always the shared Boolean.TRUE
 * or Boolean.FALSE. Mixed Long and BigDecimal arguments are compared by turning the Long into a
 * BigDecimal and using compareTo, which ignores scale. Equality methods treat two nulls as equal
 * and one null as unequal; the ordering and logical methods unbox directly, so a null there throws
 * NullPointerException.
 */
package palio.modules;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

public class Logic extends Module {

		private final static String VERSION = "1.0.5";

    static {
        // Runs when the class is loaded, registering the module under "logic" with the STANDARD
        // flag.
        ModuleManager.registerModule("logic", Logic.class, ModuleManager.STANDARD);
    }

    public Logic(Instance instance) {
        super(instance);
    }
    
    public String getVersion() {
        return VERSION;
    }

    /**
     * The second value is unboxed only when the first is false, so or(TRUE, null) gives TRUE while
     * or(FALSE, null) throws NullPointerException.
     */
    public static Boolean or(Boolean value1, Boolean value2) {
        return value1.booleanValue() || value2.booleanValue() ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Each element is cast to Boolean and the loop stops at the first true one, so later elements
     * are never checked; an empty array gives FALSE.
     */
    public static Boolean or(Object[] value) {
    	for (int i = 0; i < value.length; i++) {
    		if (((Boolean)value[i]).booleanValue()) return Boolean.TRUE;
    	}
    	return Boolean.FALSE;
    }

    /**
     * The second value is unboxed only when the first is true, so and(FALSE, null) gives FALSE
     * while and(TRUE, null) throws NullPointerException.
     */
    public static Boolean and(Boolean value1, Boolean value2) {
        return value1.booleanValue() && value2.booleanValue() ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Stops at the first false element; an empty array gives TRUE.
     */
    public static Boolean and(Object[] value) {
    	for (int i = 0; i < value.length; i++) {
    		if (!((Boolean)value[i]).booleanValue()) return Boolean.FALSE;
    	}
    	return Boolean.TRUE;
    }

    public static Boolean not(Boolean value) {
        return value.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
    }

	/* BITWISE */

	public static Long bitwiseAnd(Long value1, Long value2) {
        // Works on all 64 bits: 12 & 10 is binary 1100 & 1010, giving 1000, which is 8.
        return new Long(value1.longValue() & value2.longValue());
	}

	public static Long bitwiseOr(Long value1, Long value2) {
        // 12 | 10 gives binary 1110, which is 14.
        return new Long(value1.longValue() | value2.longValue());
	}

	public static Long bitwiseXor(Long value1, Long value2) {
        // 12 ^ 10 gives binary 0110, which is 6; equal inputs always give 0.
        return new Long(value1.longValue() ^ value2.longValue());
	}

	public static Long bitwiseNot(Long value) {
        // Two's complement inversion: ~5 is -6 and ~-1 is 0.
        return new Long(~value.longValue());
	}

    /* EQUALS */

    public static Boolean equals(Long value1, Long value2) {
        // Two nulls count as equal; one null makes the values unequal.
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.TRUE : Boolean.FALSE;
        }
        return value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean equals(Long value1, BigDecimal value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.TRUE : Boolean.FALSE;
        }
        // compareTo ignores scale, so equals(2L, new BigDecimal("2.00")) is TRUE, where
        // BigDecimal.equals would say the values differ.
        return BigDecimal.valueOf(value1.longValue()).compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean equals(BigDecimal value1, Long value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.TRUE : Boolean.FALSE;
        }
        return value1.compareTo(BigDecimal.valueOf(value2.longValue())) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean equals(BigDecimal value1, BigDecimal value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.TRUE : Boolean.FALSE;
        }
        // compareTo ignores scale, so 2.0 and 2.00 are equal here.
        return value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean notEquals(Long value1, Long value2) {
        // Mirrors equals: both null gives FALSE, exactly one null gives TRUE.
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.FALSE : Boolean.TRUE;
        }
        return value1.compareTo(value2) != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean notEquals(Long value1, BigDecimal value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.FALSE : Boolean.TRUE;
        }
        return BigDecimal.valueOf(value1.longValue()).compareTo(value2) != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean notEquals(BigDecimal value1, Long value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.FALSE : Boolean.TRUE;
        }
        return value1.compareTo(BigDecimal.valueOf(value2.longValue())) != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean notEquals(BigDecimal value1, BigDecimal value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.FALSE : Boolean.TRUE;
        }
        return value1.compareTo(value2) != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean equals(String value1, String value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.TRUE : Boolean.FALSE;
        }
        // compareTo is zero only for the same characters in the same case, so "a" and "A" differ.
        return value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean equals(byte[] value1, byte[] value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.TRUE : Boolean.FALSE;
        }
        // Arrays.equals compares the lengths and then each byte in turn.
        return Arrays.equals(value1, value2) ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean notEquals(byte[] value1, byte[] value2) {
        // Defined as the inverse of equals, so both null gives FALSE and one null gives TRUE.
        return equals(value1, value2).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
    }

    public static Boolean equalsIgnoreCase(String value1, String value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.TRUE : Boolean.FALSE;
        }
        // compareToIgnoreCase folds case per character, so "Abc" and "aBC" are equal.
        return value1.compareToIgnoreCase(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean notEquals(String value1, String value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.FALSE : Boolean.TRUE;
        }
        return value1.compareTo(value2) != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean equals(Date value1, Date value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.TRUE : Boolean.FALSE;
        }
        // Date.compareTo compares the millisecond times.
        return value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean equals(Boolean value1, Boolean value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.TRUE : Boolean.FALSE;
        }
        // Two Booleans are equal when both hold the same value.
        return value1.equals(value2) ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean notEquals(Date value1, Date value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.FALSE : Boolean.TRUE;
        }
        return value1.compareTo(value2) != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean notEquals(Boolean value1, Boolean value2) {
        if (value2 == null || value1 == null) {
            return value2 == null && value1 == null ? Boolean.FALSE : Boolean.TRUE;
        }
        return value1.equals(value2) ? Boolean.FALSE : Boolean.TRUE;
    }

    /* LESSER */

    public static Boolean lesser(Long value1, Long value2) {
    	// No null checks in any ordering method: a null argument throws NullPointerException.
    	return value1.compareTo(value2) < 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesser(Long value1, BigDecimal value2) {
        // The Long is widened exactly, so lesser(2L, new BigDecimal("2.5")) is TRUE.
        return BigDecimal.valueOf(value1.longValue()).compareTo(value2) < 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesser(BigDecimal value1, Long value2) {
        return value1.compareTo(BigDecimal.valueOf(value2.longValue())) < 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesser(BigDecimal value1, BigDecimal value2) {
        return value1.compareTo(value2) < 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesser(String value1, String value2) {
        // Compares UTF-16 code units, so upper case sorts first: "B" < "a" is TRUE because 'B' is
        // 66 and 'a' is 97.
        return value1.compareTo(value2) < 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesserIgnoreCase(String value1, String value2) {
        // Compares the case-folded letters, so lesserIgnoreCase("B", "a") is FALSE because 'b'
        // comes after 'a'.
        return value1.compareToIgnoreCase(value2) < 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesser(Date value1, Date value2) {
        return value1.compareTo(value2) < 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /* LESSER OR EQUALS */

    public static Boolean lesserOrEquals(Long value1, Long value2) {
    	// Amounts to compareTo <= 0; the second comparison runs only when the first is not
    	// negative.
    	return value1.compareTo(value2) < 0 || value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesserOrEquals(Long value1, BigDecimal value2) {
        // The Long is converted again for the second comparison; lesserOrEquals(3L, new
        // BigDecimal("3.0")) is TRUE since scale is ignored.
        return BigDecimal.valueOf(value1.longValue()).compareTo(value2) < 0 || BigDecimal.valueOf(value1.longValue()).compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesserOrEquals(BigDecimal value1, Long value2) {
        return value1.compareTo(BigDecimal.valueOf(value2.longValue())) < 0 || value1.compareTo(BigDecimal.valueOf(value2.longValue())) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesserOrEquals(BigDecimal value1, BigDecimal value2) {
        return value1.compareTo(value2) < 0 || value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesserOrEquals(String value1, String value2) {
        // Case-sensitive: lesserOrEquals("a", "A") is FALSE since 'a' (97) comes after 'A' (65).
        return value1.compareTo(value2) < 0 || value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesserOrEqualsIgnoreCase(String value1, String value2) {
        // Equal ignoring case also counts, so "abc" and "ABC" give TRUE.
        return value1.compareToIgnoreCase(value2) < 0 || value1.compareToIgnoreCase(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean lesserOrEquals(Date value1, Date value2) {
        return value1.compareTo(value2) < 0 || value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /* BIGGER */

    public static Boolean bigger(Long value1, Long value2) {
    	// Strictly greater: equal values give FALSE.
    	return value1.compareTo(value2) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean bigger(Long value1, BigDecimal value2) {
        return BigDecimal.valueOf(value1.longValue()).compareTo(value2) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean bigger(BigDecimal value1, Long value2) {
        // bigger(new BigDecimal("7.1"), 7L) is TRUE after widening 7 to a BigDecimal.
        return value1.compareTo(BigDecimal.valueOf(value2.longValue())) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean bigger(BigDecimal value1, BigDecimal value2) {
        return value1.compareTo(value2) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean bigger(String value1, String value2) {
        // Case-sensitive: bigger("a", "B") is TRUE because 'a' (97) exceeds 'B' (66).
        return value1.compareTo(value2) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean biggerIgnoreCase(String value1, String value2) {
        // Case-folded: biggerIgnoreCase("a", "B") is FALSE because 'a' comes before 'b'.
        return value1.compareToIgnoreCase(value2) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean bigger(Date value1, Date value2) {
        return value1.compareTo(value2) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /* BIGGER OR EQUALS */

    public static Boolean biggerOrEquals(Long value1, Long value2) {
    	// Amounts to compareTo >= 0; the second comparison runs only when the first is not
    	// positive.
    	return value1.compareTo(value2) > 0 || value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean biggerOrEquals(Long value1, BigDecimal value2) {
        return BigDecimal.valueOf(value1.longValue()).compareTo(value2) > 0 || BigDecimal.valueOf(value1.longValue()).compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean biggerOrEquals(BigDecimal value1, Long value2) {
        // biggerOrEquals(new BigDecimal("5.00"), 5L) is TRUE since scale is ignored.
        return value1.compareTo(BigDecimal.valueOf(value2.longValue())) > 0 || value1.compareTo(BigDecimal.valueOf(value2.longValue())) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean biggerOrEquals(BigDecimal value1, BigDecimal value2) {
        return value1.compareTo(value2) > 0 || value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean biggerOrEquals(String value1, String value2) {
        return value1.compareTo(value2) > 0 || value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean biggerOrEqualsIgnoreCase(String value1, String value2) {
        // Equal ignoring case also counts, so "Abc" and "aBC" give TRUE.
        return value1.compareToIgnoreCase(value2) > 0 || value1.compareToIgnoreCase(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean biggerOrEquals(Date value1, Date value2) {
        // A later or identical millisecond time gives TRUE.
        return value1.compareTo(value2) > 0 || value1.compareTo(value2) == 0 ? Boolean.TRUE : Boolean.FALSE;
    }
}
