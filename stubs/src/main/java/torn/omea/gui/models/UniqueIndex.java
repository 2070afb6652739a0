/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Map;

/** Finds the object of a set by the value a function gives for it (e.g. an object by its code). */
public class UniqueIndex<T, K> implements ObjectSetListener, ObjectChangesListener {
    private final ObjectSetModel set;
    private final ObjectFunctionModel key;
    private Map<Object, T> index;

    public UniqueIndex(ObjectSetModel set, ObjectFunctionModel key) {
        this.set = set;
        this.key = key;
        set.addObjectSetListener(WeakListener.of(ObjectSetListener.class, this, set::removeObjectSetListener));
        key.addObjectChangesListener(WeakListener.of(ObjectChangesListener.class, this, key::removeObjectChangesListener));
    }

    /** The object of the set whose key is {@code value}, or null. */
    @SuppressWarnings("unchecked")
    public synchronized T get(K value) {
        if (index == null) {
            index = new HashMap<Object, T>();
            for (Object object : set.getObjects()) {
                Object k = key.getResult(object);
                if (k != null)
                    index.put(k, (T) object);
            }
        }
        return index.get(value);
    }

    private synchronized void invalidate() {
        index = null;
    }

    public void contentChanged() {
        invalidate();
    }

    public void objectInserted(Object object) {
        invalidate();
    }

    public void objectRemoved(Object object) {
        invalidate();
    }

    public void objectChanged(Object object) {
        invalidate();
    }

    public void allObjectsChanged() {
        invalidate();
    }
}
