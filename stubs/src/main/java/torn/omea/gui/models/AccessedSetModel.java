/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The values a function gives for the objects of a set (nulls left out), e.g. the bodies of all the
 * pages; worked out again when the set or the function's values change.
 */
public class AccessedSetModel<T> extends AbstractSetModel<T> implements ObjectSetListener, ObjectChangesListener {
    private final ObjectSetModel set;
    private final ObjectFunctionModel function;

    public AccessedSetModel(ObjectSetModel set, ObjectFunctionModel function) {
        this(set, function, null);
    }

    @SuppressWarnings("unchecked")
    protected AccessedSetModel(ObjectSetModel set, ObjectFunctionModel function, Space<T> space) {
        super(space != null ? space : (Space<T>) Spaces.javaClass(Object.class));
        this.set = set;
        this.function = function;
        follow(set);
        set.addObjectSetListener(WeakListener.of(ObjectSetListener.class, this, set::removeObjectSetListener));
        function.addObjectChangesListener(WeakListener.of(ObjectChangesListener.class, this,
            function::removeObjectChangesListener));
        EventThread.run(new Runnable() {
            public void run() {
                update();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void update() {
        Set<T> values = new LinkedHashSet<T>();
        for (Object object : set.getObjects()) {
            T value = (T) function.getResult(object);
            if (value != null)
                values.add(value);
        }
        setContent(values);
    }

    public void refresh() {
        set.refresh();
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
