// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

/** Thrown when a file or stream does not have the expected format. */
public class FileFormatException extends Exception {

    public FileFormatException(String message) {
        super(message);
    }

    public FileFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
