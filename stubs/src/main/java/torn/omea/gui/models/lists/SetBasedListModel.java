/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models.lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.gui.Comparators;
import torn.omea.gui.Sorters;
import torn.omea.gui.models.EventThread;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.WeakListener;

/**
 * The objects of a set, ordered by the comparator over the values of the sort function (ties by the
 * objects themselves); ordered again when the set or the sort values change, or the order is set anew
 * (a sortable table's header).
 */
public class SetBasedListModel<T> extends ObjectTransferSupport implements ObjectListModel<T>, ObjectSetListener,
    ObjectChangesListener {
    private final List<ObjectListListener> listListeners = new CopyOnWriteArrayList<ObjectListListener>();
    private final ObjectSetModel<T> set;
    private final ObjectChangesListener sortListener;
    private ObjectFunctionModel sortFunction;
    private Comparator comparator;
    private volatile List<T> objects = Collections.emptyList();

    public SetBasedListModel(ObjectSetModel<T> set, ObjectFunctionModel sortFunction, Comparator comparator) {
        this.set = set;
        this.sortListener = WeakListener.of(ObjectChangesListener.class, this, null);
        follow(set);
        set.addObjectSetListener(WeakListener.of(ObjectSetListener.class, this, set::removeObjectSetListener));
        setOrder(sortFunction, comparator);
    }

    /** Orders the list by another function and comparator (null: the objects in the set's order). */
    public void setOrder(final ObjectFunctionModel function, final Comparator order) {
        EventThread.run(new Runnable() {
            public void run() {
                if (sortFunction != null)
                    sortFunction.removeObjectChangesListener(sortListener);
                sortFunction = function;
                comparator = order != null ? order : Comparators.default_ascending;
                if (function != null)
                    function.addObjectChangesListener(sortListener);
                update();
            }
        });
    }

    private void update() {
        List<T> list = new ArrayList<T>(set.getObjects());
        if (sortFunction != null)
            Sorters.sortByValues(list, sortFunction, comparator);
        if (list.equals(objects))
            return;
        for (ObjectListListener listener : listListeners)
            listener.listWillChange(this);
        objects = Collections.unmodifiableList(list);
        for (ObjectListListener listener : listListeners)
            listener.listChanged(this);
    }

    public int getObjectCount() {
        return objects.size();
    }

    public T getObject(int index) {
        List<T> list = objects;
        return index < 0 || index >= list.size() ? null : list.get(index);
    }

    public int indexOf(Object object) {
        return objects.indexOf(object);
    }

    public void addObjectListListener(ObjectListListener listener) {
        listListeners.add(listener);
    }

    public void removeObjectListListener(ObjectListListener listener) {
        listListeners.remove(listener);
    }

    public void contentChanged() {
        update();
    }

    public void objectInserted(Object object) {
        update();
    }

    public void objectRemoved(Object object) {
        update();
    }

    public void objectChanged(Object object) {
        update();
    }

    public void allObjectsChanged() {
        update();
    }
}
