package solvitix.editor;

import javax.swing.border.BevelBorder;

/** The sunken border of the editor's panes. */
public class InsetBorder extends BevelBorder {

    public InsetBorder() {
        // LOWERED gives the sunken look.
        super(LOWERED);
    }
}
