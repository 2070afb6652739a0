/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.WeakListener;
import torn.util.VetoException;

/**
 * An Omea function (of object ids, read through a context) as a function of the objects of a set.
 * Values are read when asked for and kept ({@code cacheValues}) until the context commits a
 * transaction or is (re)connected; then the listeners are told that all values changed. A value that
 * cannot be read (no object, no connection) is null.
 */
public class OmeaToFunctionBridge extends ObjectChangesSupport
    implements ObjectFunctionModel<Object, Object>, ContextListener, ObjectSetListener {
    private static final Object NULL = new Object();

    private final OmeaContext context;
    private final OmeaFunctionModel function;
    private final boolean cacheValues;
    private final Map<Object, Object> values = Collections.synchronizedMap(new HashMap<Object, Object>());

    public OmeaToFunctionBridge(ObjectSetModel set, OmeaContext context, OmeaFunctionModel function) {
        this(set, context, function, true);
    }

    /** {@code set} may be null: the function then applies to any id of its pool. */
    public OmeaToFunctionBridge(ObjectSetModel set, OmeaContext context, OmeaFunctionModel function, boolean cacheValues) {
        this.context = context;
        this.function = function;
        this.cacheValues = cacheValues;
        context.addContextListener(WeakListener.of(ContextListener.class, this, context::removeContextListener));
        if (set != null)
            set.addObjectSetListener(WeakListener.of(ObjectSetListener.class, this, set::removeObjectSetListener));
    }

    public Object getResult(Object id) {
        if (!(id instanceof OmeaObjectId))
            return null;
        if (cacheValues) {
            Object value = values.get(id);
            if (value != null)
                return value == NULL ? null : value;
        }
        Object value;
        try {
            value = function.getResult(context, (OmeaObjectId) id);
        } catch (OmeaException | VetoException | RuntimeException e) {
            value = null;
        }
        if (cacheValues)
            values.put(id, value == null ? NULL : value);
        return value;
    }

    private void invalidate() {
        values.clear();
        fireAllObjectsChanged();
    }

    public void contextOpened() {
        invalidate();
    }

    public void contextClosed() {
        invalidate();
    }

    public void transactionCommited(TransactionNotice notice) {
        invalidate();
    }

    public void contentChanged() {
        values.clear();
    }

    public void objectInserted(Object object) {
        values.remove(object);
    }

    public void objectRemoved(Object object) {
        values.remove(object);
    }
}
