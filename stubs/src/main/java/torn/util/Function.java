// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

/**
 * A function object of a given arity. A subclass overrides the <code>invoke</code> method of its
 * arity (or {@link #invokeWith(Object[])} when it takes any number of arguments).
 */
public abstract class Function {

    /** Arity of a function that accepts any number of arguments. */
    public static final int ANY_ARITY = -1;

    private final int arity;

    protected Function(int arity) {
        this.arity = arity;
    }

    public Object invoke() {
        throw unsupported(0);
    }

    public Object invoke(Object argument) {
        throw unsupported(1);
    }

    public Object invoke(Object argument1, Object argument2) {
        throw unsupported(2);
    }

    /** Invokes this function with the given arguments, dispatching on their number. */
    public Object invokeWith(Object[] arguments) {
        switch (arguments.length) {
            case 0: return invoke();
            case 1: return invoke(arguments[0]);
            case 2: return invoke(arguments[0], arguments[1]);
            default: throw unsupported(arguments.length);
        }
    }

    private IllegalArgumentException unsupported(int count) {
        return new IllegalArgumentException(getClass().getName() + " (arity " + arity
            + ") cannot be invoked with " + count + " argument(s)");
    }
}
