// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.sticky;

import java.util.EventListener;

/** Told when a note is added to or removed from a document, or all its notes are replaced. */
public interface StickyNotesListener extends EventListener {

    void stickyNoteAdded(StickyNotesEvent e);

    void stickyNoteRemoved(StickyNotesEvent e);

    void contentChanged(StickyNotesEvent e);
}
