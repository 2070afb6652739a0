// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.debug;

/** Helpers for reporting errors. */
public class BugReport {

    /** Returns the original cause of <code>error</code>: the last throwable of its cause chain. */
    public static Throwable getSourceCause(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();
        return cause;
    }
}
