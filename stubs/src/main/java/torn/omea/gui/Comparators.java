/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui;

import java.text.Collator;
import java.util.Comparator;

/** Orders of values (sort keys of lists and trees); null comes first. */
public class Comparators {
    private Comparators() {
    }

    /**
     * The natural ascending order: texts by the locale's collation (case aside), numbers by value
     * whatever their class, other Comparables of one class by compareTo, anything else by its text.
     */
    public static final Comparator default_ascending = new Comparator<Object>() {
        private final Collator collator = Collator.getInstance();

        {
            collator.setStrength(Collator.SECONDARY);
        }

        @SuppressWarnings("unchecked")
        public int compare(Object a, Object b) {
            if (a == b)
                return 0;
            if (a == null || b == null)
                return a == null ? -1 : 1;
            if (a instanceof String && b instanceof String) {
                int result = collator.compare(a, b);
                return result != 0 ? result : ((String) a).compareTo((String) b);
            }
            if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass())
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            if (a instanceof Comparable && a.getClass() == b.getClass())
                return ((Comparable) a).compareTo(b);
            return compare(a.toString(), b.toString());
        }
    };

    /** The values' own order (compareTo); nulls and values that cannot be compared so, in the default order. */
    public static final Comparator comparable = new Comparator<Object>() {
        @SuppressWarnings("unchecked")
        public int compare(Object a, Object b) {
            if (a != b && b != null && a instanceof Comparable)
                try {
                    return ((Comparable) a).compareTo(b);
                } catch (ClassCastException e) {
                    // values of different classes
                }
            return default_ascending.compare(a, b);
        }
    };
}
