// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.sticky;

import java.util.EventObject;

import javax.swing.text.Document;

/** A change of the sticky notes of a document. */
public class StickyNotesEvent extends EventObject {

    private final Document document;

    public StickyNotesEvent(StickyNotes source, Document document) {
        super(source);
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
