/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** Whether an object belongs to a set (Boolean): e.g. "this object is the body of a page". */
public class AffinityFeature extends ObjectChangesSupport implements ObjectFunctionModel<Object, Boolean>, ObjectSetListener {
    private final ObjectSetModel set;

    public AffinityFeature(ObjectSetModel set) {
        this.set = set;
        set.addObjectSetListener(WeakListener.of(ObjectSetListener.class, this, set::removeObjectSetListener));
    }

    public Boolean getResult(Object object) {
        return set.contains(object);
    }

    public void contentChanged() {
        fireAllObjectsChanged();
    }

    public void objectInserted(Object object) {
        fireObjectChanged(object);
    }

    public void objectRemoved(Object object) {
        fireObjectChanged(object);
    }
}
