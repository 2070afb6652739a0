package solvitix.editor;

import torn.editor.sticky.StickyNote;

/** The edited content of an object: its tag (code) and its sticky notes. */
public class DocumentContent {

    private final String tag;
    private final StickyNote[] stickyNotes;

    /**
     * The array is kept as passed, not copied.
     */
    public DocumentContent(String tag, StickyNote[] stickyNotes) {
        this.tag = tag;
        this.stickyNotes = stickyNotes;
    }

    public String getTag() {
        return tag;
    }

    public StickyNote[] getStickyNotes() {
        return stickyNotes;
    }
}
