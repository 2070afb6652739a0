// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.dynamic;

import torn.util.Function;

/** Base of the reflective invocations: any number of arguments, all routed to {@link #invokeWith}. */
abstract class Invocation extends Function {

    Invocation() {
        super(ANY_ARITY);
    }

    public Object invoke() {
        return invokeWith(new Object[0]);
    }

    public Object invoke(Object argument) {
        return invokeWith(new Object[] { argument });
    }

    public Object invoke(Object argument1, Object argument2) {
        return invokeWith(new Object[] { argument1, argument2 });
    }

    public abstract Object invokeWith(Object[] arguments);
}
