// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.sticky;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * The sticky notes of documents. The notes are kept with the document (one of its properties), so every
 * view of a shared document sees them, and move with the text inserted or removed before them; the
 * changes made here go to this object's listeners.
 */
public class StickyNotes {

    private final List<StickyNotesListener> listeners = new CopyOnWriteArrayList<StickyNotesListener>();

    @SuppressWarnings("unchecked")
    private static List<StickyNote> notes(Document document) {
        List<StickyNote> notes = (List<StickyNote>) document.getProperty(StickyNotes.class);
        if (notes == null) {
            final List<StickyNote> all = notes = new ArrayList<StickyNote>();
            document.putProperty(StickyNotes.class, notes);
            document.addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    for (StickyNote note : all.toArray(new StickyNote[0]))
                        if (note.getPosition() >= e.getOffset())
                            note.setPosition(note.getPosition() + e.getLength());
                }

                public void removeUpdate(DocumentEvent e) {
                    for (StickyNote note : all.toArray(new StickyNote[0]))
                        if (note.getPosition() > e.getOffset())
                            note.setPosition(Math.max(e.getOffset(), note.getPosition() - e.getLength()));
                }

                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
        return notes;
    }

    public StickyNote[] getAll(Document document) {
        return notes(document).toArray(new StickyNote[0]);
    }

    /** Replaces the notes of the document (null: none). */
    public void setAll(Document document, StickyNote[] all) {
        List<StickyNote> notes = notes(document);
        notes.clear();
        if (all != null)
            notes.addAll(Arrays.asList(all));
        for (StickyNotesListener listener : listeners)
            listener.contentChanged(new StickyNotesEvent(this, document));
    }

    public boolean contains(Document document, StickyNote note) {
        return notes(document).contains(note);
    }

    public void add(Document document, StickyNote note) {
        notes(document).add(note);
        for (StickyNotesListener listener : listeners)
            listener.stickyNoteAdded(new StickyNotesEvent(this, document));
    }

    public void remove(Document document, StickyNote note) {
        notes(document).remove(note);
        for (StickyNotesListener listener : listeners)
            listener.stickyNoteRemoved(new StickyNotesEvent(this, document));
    }

    public void addStickyNotesListener(StickyNotesListener listener) {
        listeners.add(listener);
    }

    public void removeStickyNotesListener(StickyNotesListener listener) {
        listeners.remove(listener);
    }
}
