/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** The same value for every object. */
public class FixedFunction<T, R> implements ObjectFunctionModel<T, R> {
    private final R value;
    private final Space<R> range;

    public FixedFunction(R value) {
        this(value, null);
    }

    public FixedFunction(R value, Space<R> range) {
        this.value = value;
        this.range = range;
    }

    public R getResult(T object) {
        return value;
    }

    public Space<R> getRange() {
        return range;
    }

    /** The value never changes: nothing to tell. */
    public void addObjectChangesListener(ObjectChangesListener listener) {
    }

    public void removeObjectChangesListener(ObjectChangesListener listener) {
    }
}
