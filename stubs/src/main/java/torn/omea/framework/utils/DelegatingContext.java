/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.utils;

import torn.omea.framework.core.ChangeSet;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;

/** A context that passes every call to another one (the base of wrappers that add to some calls). */
public abstract class DelegatingContext implements OmeaContext {

    /** The context the calls go to. */
    protected abstract OmeaContext target();

    public ContextMetaData getMetaData() {
        return target().getMetaData();
    }

    public QueryResult select(Query query) {
        return target().select(query);
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return get(id, true);
    }

    public OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException {
        return target().get(id, mustExist);
    }

    public OmeaObjectId createObjectId(OmeaPool pool) throws OmeaException {
        return target().createObjectId(pool);
    }

    public void write(ChangeSet changes, boolean commit) throws OmeaException {
        target().write(changes, commit);
    }

    public void rollback() throws OmeaException {
        target().rollback();
    }

    public void addContextListener(ContextListener listener) {
        target().addContextListener(listener);
    }

    public void removeContextListener(ContextListener listener) {
        target().removeContextListener(listener);
    }
}
