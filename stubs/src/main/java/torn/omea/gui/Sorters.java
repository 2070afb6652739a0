/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torn.omea.gui.models.ObjectFunctionModel;

/** Orders of objects (the children of trees, the rows of lists): by their text, or by a function's values. */
public class Sorters {
    private Sorters() {
    }

    /** By the objects' toString(), in the default ascending order. */
    public static final Comparator default_ascending_toString = new Comparator<Object>() {
        public int compare(Object a, Object b) {
            return Comparators.default_ascending.compare(a == null ? null : a.toString(), b == null ? null : b.toString());
        }
    };

    /** By the values the function gives for the objects, in the default ascending order. */
    public static Comparator function(final ObjectFunctionModel function) {
        return new Comparator<Object>() {
            @SuppressWarnings("unchecked")
            public int compare(Object a, Object b) {
                return Comparators.default_ascending.compare(function.getResult(a), function.getResult(b));
            }
        };
    }

    /**
     * Sorts the objects by the values the function gives for them (read once for each object; with no
     * function every value is null) in the order given; objects of equal values in the default ascending order.
     */
    @SuppressWarnings("unchecked")
    public static void sortByValues(List<?> objects, ObjectFunctionModel function, final Comparator order) {
        final Map<Object, Object> values = new HashMap<Object, Object>();
        for (Object object : objects)
            values.put(object, function == null ? null : function.getResult(object));
        Collections.sort(objects, new Comparator<Object>() {
            public int compare(Object a, Object b) {
                int result = order.compare(values.get(a), values.get(b));
                return result != 0 ? result : Comparators.default_ascending.compare(a, b);
            }
        });
    }
}
