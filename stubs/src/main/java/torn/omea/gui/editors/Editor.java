/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.editors;

import java.awt.Component;

/** An editor of one object at a time, shown beside a selector (see Editors.connectSelectorToEditor). */
public interface Editor {

    Component getPane();

    /** Starts editing the object (the selection). */
    void startEditing(Object object);

    /** Ends the editing of the object (the selection left it). */
    void stopEditing();

    /** Drops the editing of the object. */
    void cancelEditing();
}
