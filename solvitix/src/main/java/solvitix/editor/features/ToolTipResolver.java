package solvitix.editor.features;

import java.awt.event.MouseEvent;

/** The tool tip of the place of a text component the mouse is at (null: none). */
public interface ToolTipResolver {

    /**
     * Called with the mouse event of the tool tip request; null means no tip.
     */
    String getToolTipText(MouseEvent e);
}
