/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.swing;

import javax.swing.AbstractListModel;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.WeakListener;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.util.Disposable;

/** An object list as a Swing ListModel whose elements are the objects; it repaints on the changes model's notices. */
public class ObjectListSwingModel extends AbstractListModel<Object>
    implements ObjectListListener, ObjectChangesListener, Disposable {
    private final ObjectListModel list;
    private final ObjectChangesModel changes;
    private final ObjectListListener listProxy;
    private final ObjectChangesListener changesProxy;
    private int size;

    public ObjectListSwingModel(ObjectListModel list, ObjectChangesModel changes) {
        this.list = list;
        this.changes = changes;
        this.size = list.getObjectCount();
        listProxy = WeakListener.of(ObjectListListener.class, this, list::removeObjectListListener);
        list.addObjectListListener(listProxy);
        changesProxy = changes == null ? null
            : WeakListener.of(ObjectChangesListener.class, this, changes::removeObjectChangesListener);
        if (changes != null)
            changes.addObjectChangesListener(changesProxy);
    }

    public int getSize() {
        return list.getObjectCount();
    }

    public Object getElementAt(int index) {
        return list.getObject(index);
    }

    public void listWillChange(ObjectListModel model) {
    }

    public void listChanged(ObjectListModel model) {
        int newSize = list.getObjectCount();
        int oldSize = size;
        size = newSize;
        if (newSize < oldSize)
            fireIntervalRemoved(this, newSize, oldSize - 1);
        else if (newSize > oldSize)
            fireIntervalAdded(this, oldSize, newSize - 1);
        if (Math.min(oldSize, newSize) > 0)
            fireContentsChanged(this, 0, Math.min(oldSize, newSize) - 1);
    }

    public void objectChanged(Object object) {
        int index = list.indexOf(object);
        if (index >= 0)
            fireContentsChanged(this, index, index);
    }

    public void allObjectsChanged() {
        if (size > 0)
            fireContentsChanged(this, 0, size - 1);
    }

    public void dispose() {
        list.removeObjectListListener(listProxy);
        if (changes != null)
            changes.removeObjectChangesListener(changesProxy);
    }
}
