// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.context;

/** Content could not be read from or written to its storage. */
public class StorageException extends Exception {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
