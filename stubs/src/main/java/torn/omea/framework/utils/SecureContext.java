/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.utils;

import java.util.Collection;

import torn.omea.framework.core.ChangeSet;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;

/** A context that lets through only the reads and writes the subclass allows, pool by pool. */
public abstract class SecureContext extends DelegatingContext {
    private final OmeaContext context;

    public SecureContext(OmeaContext context) {
        this.context = context;
    }

    protected OmeaContext target() {
        return context;
    }

    public abstract boolean canRead(OmeaPool pool);

    public abstract boolean canWrite(OmeaPool pool);

    public QueryResult select(Query query) {
        try {
            Collection<OmeaObjectId> ids = query.getIds();
            if (ids == null)
                checkRead(query.getPool());
            else
                for (OmeaObjectId id : ids)
                    checkRead(id.getPool());
        } catch (OmeaException e) {
            throw OmeaErrors.unchecked(e);
        }
        return super.select(query);
    }

    public OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException {
        checkRead(id.getPool());
        return super.get(id, mustExist);
    }

    public OmeaObjectId createObjectId(OmeaPool pool) throws OmeaException {
        checkWrite(pool);
        return super.createObjectId(pool);
    }

    public void write(ChangeSet changes, boolean commit) throws OmeaException {
        try {
            for (OmeaObjectId id : changes.getIds())
                checkWrite(id.getPool());
        } catch (OmeaException e) {
            super.rollback();
            throw e;
        }
        super.write(changes, commit);
    }

    private void checkRead(OmeaPool pool) throws OmeaException {
        if (pool != null && !canRead(pool))
            throw new OmeaException("Access denied: no right to read " + pool.getId());
    }

    private void checkWrite(OmeaPool pool) throws OmeaException {
        if (!canWrite(pool))
            throw new OmeaException("Access denied: no right to write " + pool.getId());
    }
}
