/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.errors;

/** Unchecked errors of the framework, thrown where a method may not declare OmeaException (select, edits). */
public class OmeaErrors {
    private OmeaErrors() {
    }

    /** A context was used while it is not connected to a source. */
    public static RuntimeException contextNotConnected() {
        return new IllegalStateException("Context is not connected");
    }

    /** Wraps a checked failure for a method that cannot declare it; {@link #unwrap} gives it back. */
    public static RuntimeException unchecked(OmeaException error) {
        return new UncheckedOmeaException(error);
    }

    /** The OmeaException carried by {@code error}, or a new one describing it. */
    public static OmeaException unwrap(Throwable error) {
        if (error instanceof OmeaException)
            return (OmeaException) error;
        if (error instanceof UncheckedOmeaException)
            return (OmeaException) error.getCause();
        return new OmeaException(error);
    }

    private static class UncheckedOmeaException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        UncheckedOmeaException(OmeaException cause) {
            super(cause.getMessage(), cause);
        }
    }
}
