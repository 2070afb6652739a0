/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torn.omea.framework.core.ChangeSet;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.DelegatingContext;
import torn.omea.framework.utils.ListQueryResult;

/**
 * Keeps the objects read through it by id, so a repeated get needs no call to the source. Objects
 * named in a notice, or written through this context, are forgotten; so is all on (dis)connection.
 */
public class ObjectCacheContext extends DelegatingContext {
    private final ConnectableContext source;
    private final Map<OmeaObjectId, OmeaObject> cache = new HashMap<OmeaObjectId, OmeaObject>();

    public ObjectCacheContext(ConnectableContext source) {
        this.source = source;
        source.addContextListener(new ContextListener() {
            public void contextOpened() {
                clear();
            }

            public void contextClosed() {
                clear();
            }

            public void transactionCommited(TransactionNotice notice) {
                forget(notice.getCreatedObjects());
                forget(notice.getChangedObjects());
                forget(notice.getDeletedObjects());
            }
        });
    }

    protected OmeaContext target() {
        return source;
    }

    /** The cached object of this id, or null. */
    public synchronized OmeaObject getCached(OmeaObjectId id) {
        return cache.get(id);
    }

    public QueryResult select(Query query) {
        List<OmeaObject> objects = toList(super.select(query));
        synchronized (this) {
            for (OmeaObject object : objects)
                cache.put(object.getId(), object);
        }
        return new ListQueryResult(objects);
    }

    public OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException {
        OmeaObject object = getCached(id);
        if (object != null)
            return object;
        object = super.get(id, mustExist);
        if (object != null)
            synchronized (this) {
                cache.put(id, object);
            }
        return object;
    }

    public void write(ChangeSet changes, boolean commit) throws OmeaException {
        forget(changes.getIds());
        super.write(changes, commit);
    }

    private synchronized void forget(Iterable ids) {
        for (Object id : ids)
            cache.remove(id);
    }

    private synchronized void clear() {
        cache.clear();
    }

    static List<OmeaObject> toList(QueryResult result) {
        List<OmeaObject> list = new ArrayList<OmeaObject>();
        while (result.hasNext())
            list.add(result.next());
        return list;
    }
}
