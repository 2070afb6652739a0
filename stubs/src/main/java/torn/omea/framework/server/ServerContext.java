/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.ChangeSet;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.ListQueryResult;

/**
 * The context that keeps the objects: a subclass stores them (loadObjects, allocateId, the transaction
 * hooks); this class evaluates queries, keeps each thread's open transaction and tells the listeners of
 * every committed transaction, and of changes made around it (createExternalTransactionNotice).
 */
public abstract class ServerContext implements OmeaContext {
    private final ContextMetaData metaData;
    private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();
    private final ThreadLocal<Transaction> transactions = new ThreadLocal<Transaction>();

    /** What the open transaction of a thread has written so far. */
    private static class Transaction {
        final Set<OmeaObjectId> created = new LinkedHashSet<OmeaObjectId>();
        final Set<OmeaObjectId> changed = new LinkedHashSet<OmeaObjectId>();
        final Set<OmeaObjectId> deleted = new LinkedHashSet<OmeaObjectId>();

        void add(ChangeSet changes) {
            for (OmeaObject object : changes.getCreated())
                created.add(object.getId());
            for (OmeaObject object : changes.getChanged())
                if (!created.contains(object.getId()))
                    changed.add(object.getId());
            for (OmeaObjectId id : changes.getDeleted()) {
                changed.remove(id);
                if (!created.remove(id))
                    deleted.add(id);
            }
        }
    }

    protected ServerContext(ContextMetaData metaData) {
        this.metaData = metaData;
    }

    public ContextMetaData getMetaData() {
        return metaData;
    }

    public QueryResult select(Query query) {
        try {
            List<OmeaObject> result = new ArrayList<OmeaObject>();
            Collection<OmeaObjectId> ids = query.getIds();
            if (ids != null) {
                for (OmeaPool pool : poolsOf(ids)) {
                    List<OmeaObjectId> ofPool = new ArrayList<OmeaObjectId>();
                    for (OmeaObjectId id : ids)
                        if (id.getPool() == pool)
                            ofPool.add(id);
                    result.addAll(loadObjects(pool, ofPool));
                }
            } else {
                for (OmeaObject object : loadObjects(query.getPool(), null))
                    if (query.matches(this, object))
                        result.add(object);
            }
            return new ListQueryResult(result);
        } catch (OmeaException e) {
            throw OmeaErrors.unchecked(e);
        }
    }

    private static Set<OmeaPool> poolsOf(Collection<OmeaObjectId> ids) {
        Set<OmeaPool> pools = new LinkedHashSet<OmeaPool>();
        for (OmeaObjectId id : ids)
            pools.add(id.getPool());
        return pools;
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return get(id, true);
    }

    public OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException {
        List<OmeaObject> found = loadObjects(id.getPool(), Collections.singletonList(id));
        if (!found.isEmpty())
            return found.get(0);
        if (mustExist)
            throw new OmeaException("No object " + id.getPool().getId() + " " + id);
        return null;
    }

    public OmeaObjectId createObjectId(OmeaPool pool) throws OmeaException {
        return allocateId(pool);
    }

    public void write(ChangeSet changes, boolean commit) throws OmeaException {
        Transaction transaction = transactions.get();
        try {
            if (transaction == null) {
                beginTransaction();
                transactions.set(transaction = new Transaction());
            }
            store(changes);
            transaction.add(changes);
            if (!commit)
                return;
            commitTransaction(transaction.created, transaction.changed, transaction.deleted);
            transactions.remove();
        } catch (OmeaException | RuntimeException e) {
            if (transactions.get() != null) {
                transactions.remove();
                rollbackTransaction(true);
            }
            throw e;
        }
        fireTransactionCommited(new TransactionNotice(transaction.created, transaction.changed, transaction.deleted));
    }

    public void rollback() {
        if (transactions.get() != null) {
            transactions.remove();
            rollbackTransaction(false);
        }
    }

    public void addContextListener(ContextListener listener) {
        listeners.add(listener);
    }

    public void removeContextListener(ContextListener listener) {
        listeners.remove(listener);
    }

    /**
     * A notice of changes written around this context (created, changed, deleted ids; null for none); the
     * listeners get it when the confirmation is confirmed.
     */
    public TransactionNoticeDeliverConfirmation createExternalTransactionNotice(Set created, Set changed, Set deleted) {
        return new TransactionNoticeDeliverConfirmation(new TransactionNotice(created, changed, deleted), this);
    }

    /** Tells every listener of the notice (a failing listener does not stop the others). */
    public void fireTransactionCommited(TransactionNotice notice) {
        for (ContextListener listener : listeners) {
            try {
                listener.transactionCommited(notice);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** The stored objects of the pool with these ids (all of the pool for null), as read-only objects. */
    protected abstract List<OmeaObject> loadObjects(OmeaPool pool, Collection<OmeaObjectId> ids) throws OmeaException;

    /** A new id of the pool. */
    protected abstract OmeaObjectId allocateId(OmeaPool pool) throws OmeaException;

    /** Opens the calling thread's transaction. */
    protected abstract void beginTransaction() throws OmeaException;

    /** Writes the changes into the open transaction. */
    protected abstract void store(ChangeSet changes) throws OmeaException;

    /** Makes the open transaction durable; the ids are all it created, changed and deleted. */
    protected abstract void commitTransaction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted)
        throws OmeaException;

    /** Drops the open transaction: after a failed write ({@code failed}) or on request. */
    protected abstract void rollbackTransaction(boolean failed);
}
