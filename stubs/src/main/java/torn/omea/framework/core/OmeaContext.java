/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;

/**
 * A view of an object database: pools of objects (see {@link ContextMetaData}) that can be read by id or
 * by query, and changed in transactions.
 * <p>
 * Implementations: {@link torn.omea.framework.server.ServerContext} (the storage itself),
 * {@link torn.omea.framework.cache.ConnectableContext} and the caches (wrappers), the
 * {@link torn.omea.framework.utils.SecureContext} (access rights) and {@link EditableContext} /
 * {@link torn.omea.framework.transaction.TransactionContext} (a buffer of edits over another context).
 * <p>
 * Reading: {@link #select(Query)} and {@link #get(OmeaObjectId, boolean)} give read-only objects
 * (attribute values and references to other objects by id). Ids, objects, queries, change sets and
 * notices are Serializable, so the whole interface can be carried over a network.
 * <p>
 * Writing: a transaction is a series of {@link #write(ChangeSet, boolean)} calls made by one thread.
 * The first call opens the transaction; each call with {@code commit == false} (a safepoint) stores its
 * changes into the open transaction, where they are visible to that thread's later reads; the call with
 * {@code commit == true} stores the rest and makes the whole durable; {@link #rollback()} drops it.
 * A failed write drops the open transaction too. After a commit every {@link ContextListener} gets a
 * {@link torn.omea.framework.transaction.TransactionNotice} with the ids created, changed and deleted.
 * New objects take their ids from {@link #createObjectId(OmeaPool)} before they are written.
 */
public interface OmeaContext {

    ContextMetaData getMetaData();

    /** The objects the query selects; failures are thrown unchecked (see OmeaErrors.unwrap). */
    QueryResult select(Query query);

    /** The object with this id; OmeaException when there is none. */
    OmeaObject get(OmeaObjectId id) throws OmeaException;

    /** The object with this id; when there is none, null (or OmeaException if {@code mustExist}). */
    OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException;

    /** A new, unused id for an object to be created in the pool. */
    OmeaObjectId createObjectId(OmeaPool pool) throws OmeaException;

    /** Stores the changes into the calling thread's transaction; with {@code commit} ends it durably. */
    void write(ChangeSet changes, boolean commit) throws OmeaException;

    /** Drops the calling thread's open transaction, if any. */
    void rollback() throws OmeaException;

    void addContextListener(ContextListener listener);

    void removeContextListener(ContextListener listener);
}
