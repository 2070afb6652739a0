/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.utils.ListQueryResult;

/**
 * Edits over a parent context. Objects are bound to this context by {@link #newTransitoryObject(Query)}
 * and {@link #getEditable(Object)}; reads through this context see the edits. {@link #writeChanges(boolean)}
 * sends the edits made since the last write to the parent (see OmeaContext.write). A deleted object takes
 * its dependent companions and the pairs it is in (see StandardPool.getPairPools) with it. Errors are
 * reported to the EditableContextListeners (thrown unchecked when there is none).
 */
public abstract class EditableContext implements OmeaContext {
    protected final OmeaContext parent;
    private final Map<OmeaObjectId, OmeaObject> bound = new LinkedHashMap<OmeaObjectId, OmeaObject>();
    private final Set<OmeaObjectId> stored = new HashSet<OmeaObjectId>();
    private final List<EditableContextListener> listeners = new CopyOnWriteArrayList<EditableContextListener>();
    private boolean written;

    protected EditableContext(OmeaContext parent) {
        this.parent = parent;
    }

    public ContextMetaData getMetaData() {
        return parent.getMetaData();
    }

    public void addEditableContextListener(EditableContextListener listener) {
        listeners.add(listener);
    }

    public void removeEditableContextListener(EditableContextListener listener) {
        listeners.remove(listener);
    }

    /**
     * A new object bound to this context, transitory until makePermanent(). Its id is the one the query
     * names (Queries.is) or a new id of the query's pool (Queries.all).
     */
    public synchronized OmeaObject newTransitoryObject(Query query) throws OmeaException {
        Collection<OmeaObjectId> ids = query.getIds();
        OmeaObjectId id;
        if (ids == null)
            id = parent.createObjectId(query.getPool());
        else if (ids.size() == 1)
            id = ids.iterator().next();
        else
            throw new OmeaException("A new object needs one id, the query names " + ids.size());
        OmeaObject existing = bound.get(id);
        if (existing != null && existing.isPermanent())
            throw new OmeaException("Object " + id + " already exists in this context");
        OmeaObject object = id.getPool().getFactory().createObject(id, true);
        object.bind(this);
        bound.put(id, object);
        return object;
    }

    /** The object (an OmeaObject or its id) bound to this context for editing. */
    public synchronized OmeaObject getEditable(Object objectOrId) throws OmeaException {
        OmeaObjectId id = objectOrId instanceof OmeaObject ? ((OmeaObject) objectOrId).getId() : (OmeaObjectId) objectOrId;
        OmeaObject object = bound.get(id);
        if (object != null) {
            if (!object.isPermanent())
                throw new OmeaException("Object " + id + " is transitory in this context");
            return object;
        }
        object = parent.get(id, true).copy(false);
        object.sign();
        object.bind(this);
        bound.put(id, object);
        stored.add(id);
        return object;
    }

    public synchronized QueryResult select(Query query) {
        List<OmeaObject> result = new ArrayList<OmeaObject>();
        Set<OmeaObjectId> seen = new HashSet<OmeaObjectId>();
        QueryResult base = parent.select(query);
        while (base.hasNext()) {
            OmeaObject object = base.next();
            OmeaObject edited = bound.get(object.getId());
            seen.add(object.getId());
            if (edited == null)
                result.add(object);
            else if (edited.isPermanent())
                result.add(edited);
        }
        Collection<OmeaObjectId> ids = query.getIds();
        try {
            for (OmeaObject object : bound.values())
                if (object.isPermanent() && !seen.contains(object.getId())
                        && (ids != null ? ids.contains(object.getId()) : object.getPool() == query.getPool())
                        && query.matches(this, object))
                    result.add(object);
        } catch (OmeaException e) {
            throw OmeaErrors.unchecked(e);
        }
        return new ListQueryResult(result);
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return get(id, true);
    }

    public synchronized OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException {
        OmeaObject object = bound.get(id);
        if (object == null)
            return parent.get(id, mustExist);
        if (object.isPermanent())
            return object;
        if (mustExist)
            throw new OmeaException("No object " + id);
        return null;
    }

    public OmeaObjectId createObjectId(OmeaPool pool) throws OmeaException {
        return parent.createObjectId(pool);
    }

    public void write(ChangeSet changes, boolean commit) throws OmeaException {
        parent.write(changes, commit);
    }

    public void rollback() throws OmeaException {
        parent.rollback();
    }

    public void addContextListener(ContextListener listener) {
        parent.addContextListener(listener);
    }

    public void removeContextListener(ContextListener listener) {
        parent.removeContextListener(listener);
    }

    /**
     * Sends the edits made since the last write to the parent; with {@code commit} ends the transaction
     * and unbinds all objects. A failure drops the transaction (and the edits) and is reported.
     */
    protected synchronized boolean writeChanges(boolean commit) {
        ChangeSet changes = new ChangeSet();
        List<OmeaObjectId> deleted = new ArrayList<OmeaObjectId>();
        for (OmeaObject object : bound.values()) {
            boolean isStored = stored.contains(object.getId());
            if (!isStored && object.isPermanent())
                changes.addCreated(object);
            else if (isStored && !object.isPermanent()) {
                changes.addDeleted(object.getId());
                deleted.add(object.getId());
            } else if (isStored && !object.getModifiedSlots().isEmpty())
                changes.addChanged(object);
        }
        if (changes.isEmpty() && !commit)
            return true;
        try {
            if (!changes.isEmpty() || written)
                parent.write(changes, commit);
        } catch (Throwable e) {
            clear();
            reportError(OmeaErrors.unwrap(e));
            return false;
        }
        if (commit) {
            clear();
            return true;
        }
        written = true;
        for (OmeaObject object : changes.getCreated())
            stored.add(object.getId());
        for (OmeaObjectId id : deleted) {
            stored.remove(id);
            bound.remove(id);
        }
        for (OmeaObject object : bound.values())
            if (object.isPermanent())
                object.sign();
        return true;
    }

    /** Drops the edits; those already written are rolled back in the parent. */
    protected synchronized void dropChanges() {
        boolean wasWritten = written;
        clear();
        if (wasWritten) {
            try {
                parent.rollback();
            } catch (Throwable e) {
                reportError(OmeaErrors.unwrap(e));
            }
        }
    }

    private void clear() {
        for (OmeaObject object : bound.values())
            object.bind(null);
        bound.clear();
        stored.clear();
        written = false;
    }

    void objectMadePermanent(OmeaObject object) {
        if (bound.get(object.getId()) != object)
            return;
        OmeaPool pool = object.getPool();
        for (String slot : pool.getSlotCollection()) {
            if (!pool.isDependent(slot))
                continue;
            OmeaObjectId companionId = pool.getCompanionId(slot, object.getId());
            object.load(slot, companionId);
            if (bound.containsKey(companionId))
                continue;
            try {
                OmeaObject companion = companionId.getPool().getFactory().createObject(companionId, true);
                companion.bind(this);
                bound.put(companionId, companion);
                companion.makePermanent();
            } catch (OmeaException e) {
                reportError(e);
            }
        }
    }

    void objectMadeTransitory(OmeaObject object) {
        OmeaPool pool = object.getPool();
        for (String slot : pool.getSlotCollection()) {
            if (!pool.isDependent(slot))
                continue;
            OmeaObjectId companionId = pool.getCompanionId(slot, object.getId());
            try {
                OmeaObject companion = bound.get(companionId);
                if (companion == null && stored.contains(object.getId()))
                    companion = getEditable(companionId);
                if (companion != null)
                    companion.makeTransitory();
            } catch (OmeaException e) {
                reportError(e);
            }
        }
        if (pool instanceof StandardPool)
            for (PairPool pairs : ((StandardPool) pool).getPairPools())
                for (String slot : pairs.getSlotCollection())
                    if (pairs.getReferencedPool(slot) == pool)
                        try {
                            for (QueryResult found = select(Queries.refAccess(OmeaFunctions.path(pairs, slot), object.getId())); found.hasNext();)
                                getEditable(found.next()).makeTransitory();
                        } catch (OmeaException e) {
                            reportError(e);
                        }
    }

    void reportError(OmeaException error) {
        if (listeners.isEmpty())
            throw OmeaErrors.unchecked(error);
        for (EditableContextListener listener : listeners)
            listener.errorOccured(error);
    }
}
