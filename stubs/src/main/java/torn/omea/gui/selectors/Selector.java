/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.selectors;

import java.awt.Container;

import javax.swing.JComponent;

import torn.util.VetoException;

/**
 * Lets the user select objects in a component (list, table, tree) shown in a pane; tells its listeners
 * (on the event thread) when the selected object changes.
 */
public interface Selector {

    /** The pane to put in a window (the component with its scroll pane, borders, tool bars). */
    Container getPane();

    /** The component the user selects in (JList, JTable, JTree). */
    JComponent getControl();

    /** The selected object (the first one of several), or null. */
    Object getSelectedItem();

    /** All the selected objects, in the component's order. */
    Object[] getSelectedItems();

    /**
     * Selects the object (null: nothing). An object not shown yet, e.g. one just created whose set has
     * not been reloaded, gets selected when it shows up, unless the user selects something first.
     */
    void setSelectedItem(Object item) throws VetoException;

    void addObjectSelectionListener(SelectedObjectListener listener);

    void removeObjectSelectionListener(SelectedObjectListener listener);
}
