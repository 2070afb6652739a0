/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.functions;

import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Space;

/**
 * A function computed from the object alone (a subclass gives getResult); when what it shows changes,
 * the owner fires the change on it. The spaces of its objects and values are named by the caller only.
 */
public abstract class StaticFunction<T, R> extends ObjectChangesSupport implements ObjectFunctionModel<T, R> {

    public StaticFunction(Space<T> domain, Space<R> range) {
    }

    public abstract R getResult(T object);
}
