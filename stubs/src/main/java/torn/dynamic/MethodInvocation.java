// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.dynamic;

/** A function that calls the method <code>methodName</code> of <code>target</code> with its arguments. */
public class MethodInvocation extends Invocation {

    private final Object target;
    private final String methodName;

    public MethodInvocation(Object target, String methodName) {
        this.target = target;
        this.methodName = methodName;
    }

    public Object invokeWith(Object[] arguments) {
        return Reflection.call(target.getClass(), target, methodName, arguments);
    }
}
