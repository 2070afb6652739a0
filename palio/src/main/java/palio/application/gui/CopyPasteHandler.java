package palio.application.gui;

/**
 * Handles copying and pasting of the items of a {@link CommonTree}; the tree keeps the handler
 * and repaints when it is set.
 */
public interface CopyPasteHandler {
}
