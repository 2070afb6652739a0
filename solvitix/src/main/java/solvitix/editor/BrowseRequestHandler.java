package solvitix.editor;

/**
 * Shows an item the user asked for: an "object" (its OmeaObjectId, or its code) or a "function"
 * (its name, module.function).
 */
public interface BrowseRequestHandler {

    /**
     * type decides how id is read, as listed in the interface comment.
     */
    void browse(String type, Object id);
}
