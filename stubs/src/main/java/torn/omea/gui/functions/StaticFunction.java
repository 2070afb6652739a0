/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.functions;

import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Space;

/**
 * A function computed from the object alone (a subclass gives getResult); when what it shows changes,
 * the owner fires the change on it.
 */
public abstract class StaticFunction<T, R> extends ObjectChangesSupport implements ObjectFunctionModel<T, R> {
    private final Space<T> domain;
    private final Space<R> range;

    public StaticFunction(Space<T> domain, Space<R> range) {
        this.domain = domain;
        this.range = range;
    }

    public Space<T> getDomain() {
        return domain;
    }

    public Space<R> getRange() {
        return range;
    }

    public abstract R getResult(T object);
}
