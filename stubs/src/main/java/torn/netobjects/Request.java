// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.netobjects;

import java.io.Serializable;

/**
 * A call sent over a {@link Connection}: a method, its parameters and the target that answers it.
 */
public class Request implements Serializable {
    private final String method;
    private final Object[] params;
    private final Object target;

    /**
     * The project passes null as the first and fourth argument; this stand-in does not use them.
     */
    public Request(Object source, String method, Object[] params, Object context, Object target) {
        this.method = method;
        this.params = params;
        this.target = target;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }

    public Object getTarget() {
        return target;
    }
}
