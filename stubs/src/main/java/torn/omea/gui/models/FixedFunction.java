/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** The same value for every object (the space of the value, when named, is the caller's only). */
public class FixedFunction<T, R> implements ObjectFunctionModel<T, R> {
    private final R value;

    public FixedFunction(R value) {
        this.value = value;
    }

    public FixedFunction(R value, Space<R> range) {
        this(value);
    }

    public R getResult(T object) {
        return value;
    }

    /** The value never changes: nothing to tell. */
    public void addObjectChangesListener(ObjectChangesListener listener) {
    }

    public void removeObjectChangesListener(ObjectChangesListener listener) {
    }
}
