/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.selectors;

import java.awt.Container;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListModel;

/** A selector over a JList showing an object list (see SwingModels.createList) of the set's objects. */
public class ListSelector extends FlatSelector {
    private final JList list;

    public ListSelector(JList list, Container pane, ObjectListModel objects, ObjectSetModel set) {
        super(list, pane, objects);
        this.list = list;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting())
                    userSelectionChanged();
            }
        });
        modelChanged();
    }

    public void setMultipleSelectionEnabled(boolean enabled) {
        list.setSelectionMode(enabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    }

    protected Object[] readSelection() {
        return objectsAt(list.getSelectedIndices());
    }

    protected boolean select(Object item) {
        int index = getObjectListModel().indexOf(item);
        if (index < 0 || index >= list.getModel().getSize())
            return false;
        list.addSelectionInterval(index, index);
        list.ensureIndexIsVisible(index);
        return true;
    }

    protected void clearSelection() {
        list.clearSelection();
    }
}
