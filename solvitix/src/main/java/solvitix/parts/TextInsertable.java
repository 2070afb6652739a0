package solvitix.parts;

import java.awt.Component;

/** A place text can be inserted at (the caret of the active editor). */
public interface TextInsertable {

    void insertText(String text);

    /**
     * Tells whether insertText may be called now.
     */
    boolean canInsert();

    Component getPane();
}
