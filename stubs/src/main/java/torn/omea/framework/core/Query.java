/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import java.io.Serializable;
import java.util.Collection;

import torn.omea.framework.errors.OmeaException;

/**
 * Selects objects of a pool (made by torn.omea.framework.queries.Queries). A query either names its
 * objects ({@link #getIds()} not null: the objects of those ids that exist) or is a condition
 * ({@link #matches}) over all the objects of {@link #getPool()}.
 */
public abstract class Query implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The pool of the selected objects (for an id query, the pool of its first id, or null if it has none). */
    public abstract OmeaPool getPool();

    /** The ids this query names, or null if it is a condition. */
    public Collection<OmeaObjectId> getIds() {
        return null;
    }

    /** Whether the object (of this query's pool) is selected; the context serves references the condition follows. */
    public abstract boolean matches(OmeaContext context, OmeaObject object) throws OmeaException;
}
