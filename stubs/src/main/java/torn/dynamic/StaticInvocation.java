// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.dynamic;

/**
 * A function that calls the static method <code>methodName</code> of a class, given as a Class or
 * by name (a named class is loaded on first invocation).
 */
public class StaticInvocation extends Invocation {

    private Class<?> type;
    private final String className;
    private final String methodName;

    public StaticInvocation(Class<?> type, String methodName) {
        this.type = type;
        this.className = type.getName();
        this.methodName = methodName;
    }

    public StaticInvocation(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public Object invokeWith(Object[] arguments) {
        if (type == null)
            type = Reflection.loadClass(className);
        return Reflection.call(type, null, methodName, arguments);
    }
}
