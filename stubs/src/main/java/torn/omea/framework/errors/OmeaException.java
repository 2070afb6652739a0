/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.errors;

/** A failure of the object database: storage, access rights, missing objects, bad edits. */
public class OmeaException extends Exception {
    private static final long serialVersionUID = 1L;

    public OmeaException(String message) {
        super(message);
    }

    public OmeaException(Throwable cause) {
        super(cause == null ? null : String.valueOf(cause.getMessage()), cause);
    }

    public OmeaException(String message, Throwable cause) {
        super(message, cause);
    }
}
