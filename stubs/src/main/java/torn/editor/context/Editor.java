// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.context;

import javax.swing.event.ChangeListener;

/**
 * Shows and edits one kind of content (its content type) of the item an {@link EditContext} gives it;
 * tells its listeners when the user changed the content.
 */
public interface Editor {

    Object getEditedItem();

    String getContentType();

    /** The content as edited now (null when no item is edited). */
    Object getContent();

    /** Shows the content of the item. */
    void setContent(Object itemID, Object content);

    /** Shows no item. */
    void clearContent();

    void addContentChangeListener(ChangeListener listener);
}
