/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content and listeners of a set model. The content is changed on the event thread only and is
 * kept as an immutable snapshot, so other threads may read it.
 */
public abstract class AbstractSetModel<T> extends ObjectTransferSupport implements ObjectSetModel<T> {
    private final List<ObjectSetListener> setListeners = new CopyOnWriteArrayList<ObjectSetListener>();
    private final Space<T> space;
    private volatile List<T> objects = Collections.emptyList();
    private volatile Set<T> index = Collections.emptySet();

    protected AbstractSetModel(Space<T> space) {
        this.space = space;
    }

    public Space<T> getSpace() {
        return space;
    }

    public int getObjectCount() {
        return objects.size();
    }

    public List<T> getObjects() {
        return objects;
    }

    public boolean contains(Object object) {
        return index.contains(object);
    }

    public void addObjectSetListener(ObjectSetListener listener) {
        setListeners.add(listener);
    }

    public void removeObjectSetListener(ObjectSetListener listener) {
        setListeners.remove(listener);
    }

    /** Replaces the content (on the event thread), telling the listeners when it differs. */
    protected void setContent(Collection<? extends T> content) {
        List<T> list = new ArrayList<T>(new LinkedHashSet<T>(content));
        if (list.equals(objects))
            return;
        store(list);
        for (ObjectSetListener listener : setListeners)
            listener.contentChanged();
    }

    /** Adds an object (on the event thread). */
    protected void insert(T object) {
        if (index.contains(object))
            return;
        List<T> list = new ArrayList<T>(objects);
        list.add(object);
        store(list);
        for (ObjectSetListener listener : setListeners)
            listener.objectInserted(object);
    }

    /** Removes an object (on the event thread). */
    protected void remove(Object object) {
        if (!index.contains(object))
            return;
        List<T> list = new ArrayList<T>(objects);
        list.remove(object);
        store(list);
        for (ObjectSetListener listener : setListeners)
            listener.objectRemoved(object);
    }

    private void store(List<T> list) {
        objects = Collections.unmodifiableList(list);
        index = Collections.unmodifiableSet(new HashSet<T>(list));
    }
}
