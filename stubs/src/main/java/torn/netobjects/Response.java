// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.netobjects;

import java.io.Serializable;

/**
 * The answer to a {@link Request}: its result, or the exception that the server met.
 */
public class Response implements Serializable {
    private final boolean successful;
    private final Object result;

    public Response(boolean successful, Object result) {
        this.successful = successful;
        this.result = result;
    }

    /** The result, or the exception when the request failed. */
    public Object getResult() {
        return result;
    }

    public boolean wasSuccessful() {
        return successful;
    }
}
