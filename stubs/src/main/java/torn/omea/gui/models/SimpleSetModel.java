/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.OmeaPoolSpace;

/**
 * The ids of the objects a query (the filter) selects in a context, loaded by a background thread.
 * It follows the context: objects of its pool created, changed or deleted by a committed transaction
 * are read again and kept or dropped as the query says; a (re)connection loads all again.
 * <p>
 * With {@code lazy} the first loading waits until the content or its state is asked for;
 * {@code delay} (ms) holds each loading back, {@code priority} is the loader threads' priority.
 */
public class SimpleSetModel extends AbstractSetModel<OmeaObjectId> implements OmeaObjectSetModel, ContextListener {
    private final OmeaContext context;
    private final OmeaPool pool;
    private final int delay;
    private final int priority;
    private volatile Query filter;
    private boolean demanded;
    /** Counts the loadings; a result of an older one is dropped. */
    private int generation;

    public SimpleSetModel(OmeaContext context, Query query) {
        this(context, query, 0, false, Thread.NORM_PRIORITY);
    }

    public SimpleSetModel(OmeaContext context, Query query, int delay, boolean lazy, int priority) {
        super(new OmeaPoolSpace(query.getPool()));
        this.context = context;
        this.pool = query.getPool();
        this.filter = query;
        this.delay = delay;
        this.priority = priority;
        context.addContextListener(WeakListener.of(ContextListener.class, this, context::removeContextListener));
        if (lazy)
            setTransferState(ObjectTransferState.WAITING, null);
        else
            demand();
    }

    public OmeaPool getPool() {
        return pool;
    }

    public OmeaContext getContext() {
        return context;
    }

    public Query getFilter() {
        return filter;
    }

    /** Selects the objects of another query (of the same pool) and loads them. */
    public void setFilter(Query query) {
        filter = query;
        reload();
    }

    /** Selects no object. */
    public void setEmptyFilter() {
        setFilter(Queries.none(pool));
    }

    public void refresh() {
        reload();
    }

    public List<OmeaObjectId> getObjects() {
        demand();
        return super.getObjects();
    }

    public int getObjectCount() {
        demand();
        return super.getObjectCount();
    }

    public boolean contains(Object object) {
        demand();
        return super.contains(object);
    }

    public ObjectTransferState getObjectTransferState() {
        demand();
        return super.getObjectTransferState();
    }

    public void addObjectSetListener(ObjectSetListener listener) {
        super.addObjectSetListener(listener);
        demand();
    }

    private void demand() {
        synchronized (this) {
            if (demanded)
                return;
            demanded = true;
        }
        reload();
    }

    private void reload() {
        final int loading;
        synchronized (this) {
            if (!demanded)
                return;
            loading = ++generation;
        }
        setTransferState(ObjectTransferState.WAITING, null);
        final Query query = filter;
        start("load " + pool.getId(), new Runnable() {
            public void run() {
                try {
                    if (delay > 0)
                        Thread.sleep(delay);
                    final List<OmeaObjectId> ids = new ArrayList<OmeaObjectId>();
                    QueryResult result = context.select(query);
                    while (result.hasNext())
                        ids.add(result.next().getId());
                    EventThread.run(new Runnable() {
                        public void run() {
                            if (isCurrent(loading)) {
                                setContent(ids);
                                setTransferState(ObjectTransferState.READY, null);
                            }
                        }
                    });
                } catch (final Throwable e) {
                    EventThread.run(new Runnable() {
                        public void run() {
                            if (isCurrent(loading))
                                setTransferState(ObjectTransferState.FAILED, OmeaErrors.unwrap(e));
                        }
                    });
                }
            }
        });
    }

    private synchronized boolean isCurrent(int loading) {
        return loading == generation;
    }

    private void start(String name, Runnable task) {
        Thread thread = new Thread(task, "SimpleSetModel: " + name);
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
    }

    public void contextOpened() {
        reload();
    }

    public void contextClosed() {
    }

    /** Reads again the objects of this pool that the transaction touched, and keeps those the filter selects. */
    public void transactionCommited(TransactionNotice notice) {
        final Set<OmeaObjectId> touched = new LinkedHashSet<OmeaObjectId>();
        final Set<OmeaObjectId> deleted = new LinkedHashSet<OmeaObjectId>();
        collect(notice.getCreatedObjects(), touched);
        collect(notice.getChangedObjects(), touched);
        collect(notice.getDeletedObjects(), deleted);
        if (touched.isEmpty() && deleted.isEmpty())
            return;
        final int loading;
        synchronized (this) {
            if (!demanded)
                return;
            loading = generation;
        }
        final Query query = filter;
        start("update " + pool.getId(), new Runnable() {
            public void run() {
                final List<OmeaObjectId> selected = new ArrayList<OmeaObjectId>();
                try {
                    QueryResult result = touched.isEmpty() ? null : context.select(Queries.oneOf(touched));
                    while (result != null && result.hasNext()) {
                        OmeaObject object = result.next();
                        if (query.matches(context, object))
                            selected.add(object.getId());
                    }
                } catch (Throwable e) {
                    reload();
                    return;
                }
                EventThread.run(new Runnable() {
                    public void run() {
                        if (!isCurrent(loading))
                            return;
                        for (OmeaObjectId id : deleted)
                            remove(id);
                        for (OmeaObjectId id : touched)
                            if (selected.contains(id))
                                insert(id);
                            else
                                remove(id);
                    }
                });
            }
        });
    }

    private void collect(Set ids, Set<OmeaObjectId> into) {
        for (Object id : ids)
            if (getSpace().contains(id))
                into.add((OmeaObjectId) id);
    }

    public String toString() {
        return "SimpleSetModel of " + pool.getId() + " " + Collections.unmodifiableList(super.getObjects());
    }
}
