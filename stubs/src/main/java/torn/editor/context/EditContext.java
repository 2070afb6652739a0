// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The edits of items, by the editors registered here: each editor shows one content type of its edited
 * item. The content an editor changes is kept here (the item is then modified) until it is saved to the
 * storage or revoked; an editor set to a modified item shows the kept content, else the stored one.
 * Subclasses read and write the storage. The modification state listeners are told when an item
 * becomes modified or not.
 */
public abstract class EditContext {

    private final StorageErrorHandler errorHandler;
    private final Map<Editor, Object> editors = new LinkedHashMap<Editor, Object>();
    private final Map<Object, Map<String, Object>> modified = new LinkedHashMap<Object, Map<String, Object>>();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    private int settingContent;

    /** The handler is told of the errors of saving (before the exception is thrown to the caller). */
    protected EditContext(StorageErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /** The stored content of the type of the item. */
    protected abstract Object loadContent(Object itemID, String contentType) throws StorageException;

    protected abstract void storeContent(Object itemID, String contentType, Object content) throws StorageException;

    public void register(final Editor editor) {
        editors.put(editor, null);
        editor.addContentChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                contentChanged(editor);
            }
        });
    }

    public void unregister(Editor editor) {
        editors.remove(editor);
    }

    /** Shows the item (its kept or its stored content) in the editor; null shows none. */
    public void setEditedItem(Editor editor, Object itemID) throws StorageException {
        if (itemID == null) {
            clearEditedItem(editor);
            return;
        }
        Object content = getContent(itemID, editor.getContentType());
        editors.put(editor, itemID);
        setContent(editor, itemID, content);
    }

    public void clearEditedItem(Editor editor) {
        if (editors.containsKey(editor))
            editors.put(editor, null);
        settingContent++;
        try {
            editor.clearContent();
        } finally {
            settingContent--;
        }
    }

    /** The content of the type of the item: the kept one when it is modified, else the stored one. */
    protected Object getContent(Object itemID, String contentType) throws StorageException {
        Map<String, Object> contents = modified.get(itemID);
        if (contents != null && contents.containsKey(contentType))
            return contents.get(contentType);
        return loadContent(itemID, contentType);
    }

    private void setContent(Editor editor, Object itemID, Object content) {
        settingContent++;
        try {
            editor.setContent(itemID, content);
        } finally {
            settingContent--;
        }
    }

    private void contentChanged(Editor editor) {
        Object itemID = editors.get(editor);
        if (settingContent > 0 || itemID == null)
            return;
        boolean wasModified = modified.containsKey(itemID);
        Map<String, Object> contents = modified.get(itemID);
        if (contents == null)
            modified.put(itemID, contents = new HashMap<String, Object>());
        contents.put(editor.getContentType(), editor.getContent());
        if (!wasModified)
            fireModificationStateChanged();
    }

    /** Stores the kept contents of the item; a failure goes to the error handler, then to the caller. */
    public void saveChanges(Object itemID) throws StorageException {
        Map<String, Object> contents = modified.get(itemID);
        if (contents == null)
            return;
        for (String contentType : new ArrayList<String>(contents.keySet())) {
            try {
                storeContent(itemID, contentType, contents.get(contentType));
            } catch (StorageException ex) {
                errorHandler.handleStorageError(itemID, contentType, ex);
                throw ex;
            }
            contents.remove(contentType);
        }
        modified.remove(itemID);
        fireModificationStateChanged();
    }

    public void saveAllChanges() throws StorageException {
        for (Object itemID : getModifiedItems())
            saveChanges(itemID);
    }

    /** Drops the kept contents of the item; its editors show the stored ones (a failure goes to the handler). */
    public void revokeChanges(Object itemID, StorageErrorHandler handler) {
        if (modified.remove(itemID) == null)
            return;
        for (Map.Entry<Editor, Object> entry : new ArrayList<Map.Entry<Editor, Object>>(editors.entrySet())) {
            if (!itemID.equals(entry.getValue()))
                continue;
            Editor editor = entry.getKey();
            try {
                setContent(editor, itemID, loadContent(itemID, editor.getContentType()));
            } catch (StorageException ex) {
                handler.handleStorageError(itemID, editor.getContentType(), ex);
            }
        }
        fireModificationStateChanged();
    }

    public void revokeAllChanges(StorageErrorHandler handler) {
        for (Object itemID : getModifiedItems())
            revokeChanges(itemID, handler);
    }

    public boolean isItemModified(Object itemID) {
        return modified.containsKey(itemID);
    }

    public boolean isAnyItemModified() {
        return !modified.isEmpty();
    }

    public Collection getModifiedItems() {
        return new ArrayList<Object>(modified.keySet());
    }

    public void addModificationStateListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeModificationStateListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private void fireModificationStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners)
            listener.stateChanged(event);
    }
}
