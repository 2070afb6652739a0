// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

import java.math.BigDecimal;

/** A closed range of numbers; a null bound means the range is open on that side. */
public class NumberRange {

    private final Number min;
    private final Number max;

    public NumberRange(Number min, Number max) {
        this.min = min;
        this.max = max;
    }

    public boolean contains(Number value) {
        BigDecimal v = new BigDecimal(value.toString());
        return (min == null || v.compareTo(new BigDecimal(min.toString())) >= 0)
            && (max == null || v.compareTo(new BigDecimal(max.toString())) <= 0);
    }

    public String toString() {
        return "[" + (min == null ? "" : min.toString()) + ", " + (max == null ? "" : max.toString()) + "]";
    }
}
