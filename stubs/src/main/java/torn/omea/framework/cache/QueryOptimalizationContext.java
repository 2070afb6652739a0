/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.utils.DelegatingContext;
import torn.omea.framework.utils.EmptyQueryResult;
import torn.omea.framework.utils.ListQueryResult;

/**
 * Answers queries by id from the object cache where it can: only the ids not cached are asked of the
 * source, and a query naming no id is answered at once.
 */
public class QueryOptimalizationContext extends DelegatingContext {
    private final ObjectCacheContext cache;

    public QueryOptimalizationContext(ObjectCacheContext cache) {
        this.cache = cache;
    }

    protected OmeaContext target() {
        return cache;
    }

    public QueryResult select(Query query) {
        Collection<OmeaObjectId> ids = query.getIds();
        if (ids == null)
            return super.select(query);
        if (ids.isEmpty())
            return new EmptyQueryResult();
        List<OmeaObject> result = new ArrayList<OmeaObject>();
        List<OmeaObjectId> missing = new ArrayList<OmeaObjectId>();
        for (OmeaObjectId id : ids) {
            OmeaObject object = cache.getCached(id);
            if (object != null)
                result.add(object);
            else
                missing.add(id);
        }
        if (!missing.isEmpty())
            result.addAll(ObjectCacheContext.toList(super.select(Queries.oneOf(missing))));
        return new ListQueryResult(result);
    }
}
