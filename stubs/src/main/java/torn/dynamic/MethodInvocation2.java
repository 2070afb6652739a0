// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.dynamic;

/**
 * A function that calls the method <code>methodName</code> of its first argument (an instance of
 * <code>type</code>), passing the remaining arguments.
 */
public class MethodInvocation2 extends Invocation {

    private final Class<?> type;
    private final String methodName;

    public MethodInvocation2(Class<?> type, String methodName) {
        this.type = type;
        this.methodName = methodName;
    }

    public Object invokeWith(Object[] arguments) {
        if (arguments.length == 0 || !type.isInstance(arguments[0]))
            throw new IllegalArgumentException(methodName + " needs a " + type.getName() + " as first argument");
        Object[] rest = new Object[arguments.length - 1];
        System.arraycopy(arguments, 1, rest, 0, rest.length);
        return Reflection.call(type, arguments[0], methodName, rest);
    }
}
