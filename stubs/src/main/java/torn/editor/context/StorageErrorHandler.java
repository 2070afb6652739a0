// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.context;

/** Told when the content of an item could not be read or written. */
public interface StorageErrorHandler {

    void handleStorageError(Object itemID, String contentType, StorageException ex);
}
