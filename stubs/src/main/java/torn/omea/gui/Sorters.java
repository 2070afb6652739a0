/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui;

import java.util.Comparator;

import torn.omea.gui.models.ObjectFunctionModel;

/** Orders of objects (the children of a static tree): by their text, or by a function's values. */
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
}
