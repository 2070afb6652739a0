// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.dynamic;

import torn.util.Function;

/** Creation of objects by class name and of factories from functions or classes. */
public class Dynamic {

    /** Instantiates the named class, which must be a <code>type</code>, by its no-argument constructor. */
    public static Object instantiate(String className, Class<?> type) {
        return instantiate(className, type, new Object[0]);
    }

    /** Instantiates the named class, which must be a <code>type</code>, by the constructor accepting <code>args</code>. */
    public static Object instantiate(String className, Class<?> type, Object[] args) {
        Class<?> c = Reflection.loadClass(className);
        if (!type.isAssignableFrom(c))
            throw new IllegalArgumentException(className + " is not a " + type.getName());
        return Reflection.construct(c, args);
    }

    /** A factory whose objects are the results of <code>function</code> invoked with <code>args</code>. */
    public static Factory factory(final Function function, final Object... args) {
        return new Factory() {
            public Object createObject() {
                return function.invokeWith(args);
            }
        };
    }

    /** A factory creating instances of the named class by the constructor accepting <code>args</code>. */
    public static Factory factory(final String className, final Object[] args) {
        return new Factory() {
            public Object createObject() {
                return Reflection.construct(Reflection.loadClass(className), args);
            }
        };
    }

    /** A factory creating instances of <code>type</code> by its no-argument constructor. */
    public static Factory factory(final Class<?> type) {
        return new Factory() {
            public Object createObject() {
                return Reflection.construct(type, new Object[0]);
            }
        };
    }
}
