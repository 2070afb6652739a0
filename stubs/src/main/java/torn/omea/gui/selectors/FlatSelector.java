/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.selectors;

import java.awt.Container;
import java.util.Arrays;

import javax.swing.JComponent;

import torn.omea.gui.models.WeakListener;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

/** A selector over the rows of an object list (a JList or a JTable showing it). */
public abstract class FlatSelector extends AbstractSelector implements ObjectListListener {
    private final ObjectListModel list;

    protected FlatSelector(JComponent control, Container pane, ObjectListModel list) {
        super(control, pane);
        this.list = list;
        list.addObjectListListener(WeakListener.of(ObjectListListener.class, this, list::removeObjectListListener));
    }

    public ObjectListModel getObjectListModel() {
        return list;
    }

    public void listWillChange(ObjectListModel model) {
        modelWillChange();
    }

    public void listChanged(ObjectListModel model) {
        modelChanged();
    }

    protected Object firstItem() {
        return list.getObjectCount() > 0 ? list.getObject(0) : null;
    }

    /** The list's objects at these indices (indices outside the list are left out). */
    protected Object[] objectsAt(int[] indices) {
        Object[] items = new Object[indices.length];
        int count = 0;
        for (int index : indices) {
            Object item = list.getObject(index);
            if (item != null)
                items[count++] = item;
        }
        return Arrays.copyOf(items, count);
    }
}
