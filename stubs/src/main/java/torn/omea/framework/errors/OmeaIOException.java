/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.errors;

/** An input/output failure while moving object data (files, streams, network). */
public class OmeaIOException extends OmeaException {
    private static final long serialVersionUID = 1L;

    public OmeaIOException(String message) {
        super(message);
    }

    public OmeaIOException(Throwable cause) {
        super(cause);
    }

    public OmeaIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
