/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.OmeaPoolSpace;

/** Makes the spaces: the instances of a Java class, strings, the ids of an Omea pool. */
public class Spaces {
    private Spaces() {
    }

    public static <T> Space<T> javaClass(Class<T> type) {
        return new JavaClassSpace<T>(type);
    }

    @SuppressWarnings("unchecked")
    public static <T> Space<T> string() {
        return (Space<T>) javaClass(String.class);
    }

    public static OmeaPoolSpace omeaPool(OmeaPool pool) {
        return new OmeaPoolSpace(pool);
    }

    private static class JavaClassSpace<T> implements Space<T> {
        private final Class<T> type;

        JavaClassSpace(Class<T> type) {
            this.type = type;
        }

        public boolean contains(Object object) {
            return type.isInstance(object);
        }

        public boolean equals(Object o) {
            return o instanceof JavaClassSpace && ((JavaClassSpace) o).type == type;
        }

        public int hashCode() {
            return type.hashCode();
        }

        public String toString() {
            return "space of " + type.getName();
        }
    }
}
