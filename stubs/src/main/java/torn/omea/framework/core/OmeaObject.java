/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import torn.omea.framework.errors.OmeaException;

/**
 * An object of a pool: attribute values and references (ids) by slot name.
 * <p>
 * Objects given by a context are read-only snapshots. An object bound to an {@link EditableContext}
 * (newTransitoryObject, getEditable) records its edits there: a new object is transitory until
 * {@link #makePermanent()}, an existing one is deleted by {@link #makeTransitory()}. Bad edits are
 * reported to the context's EditableContextListeners. A fresh object from a factory is a plain value.
 */
public class OmeaObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final OmeaObjectId id;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Set<String> modified = new LinkedHashSet<String>();
    private boolean permanent;
    private boolean readOnly;
    private transient EditableContext context;

    public OmeaObject(OmeaObjectId id, boolean permanent) {
        this.id = id;
        this.permanent = permanent;
    }

    public OmeaObjectId getId() {
        return id;
    }

    public OmeaPool getPool() {
        return id.getPool();
    }

    public Object getAttribute(String slot) {
        return values.get(slot);
    }

    public OmeaObjectId getReference(String slot) {
        return (OmeaObjectId) values.get(slot);
    }

    public void setAttribute(String slot, Object value) {
        OmeaPool pool = getPool();
        if (!pool.isAttribute(slot))
            reject("No attribute " + slot + " in pool " + pool.getId());
        else if (value != null && !pool.getAttributeClass(slot).isInstance(value))
            reject("Attribute " + pool.getId() + "." + slot + " takes " + pool.getAttributeClass(slot).getName()
                + ", not " + value.getClass().getName());
        else
            change(slot, value);
    }

    public void setReference(String slot, Object target) {
        OmeaPool pool = getPool();
        if (!pool.isReference(slot) || pool.isSlotReadonly(slot))
            reject("No writable reference " + slot + " in pool " + pool.getId());
        else if (target != null && !(target instanceof OmeaObjectId
                && ((OmeaObjectId) target).getPool() == pool.getReferencedPool(slot)))
            reject("Reference " + pool.getId() + "." + slot + " takes ids of pool "
                + pool.getReferencedPool(slot).getId() + ", not " + target);
        else
            change(slot, target);
    }

    public boolean isPermanent() {
        return permanent;
    }

    /** A new object becomes part of its context's changes (it will be created). */
    public void makePermanent() {
        if (permanent)
            return;
        permanent = true;
        if (context != null)
            context.objectMadePermanent(this);
    }

    /** The object leaves its context's changes; an existing one will be deleted. */
    public void makeTransitory() {
        if (!permanent)
            return;
        if (context == null) {
            reject("Object " + id + " is not editable");
            return;
        }
        permanent = false;
        context.objectMadeTransitory(this);
    }

    /** Sets a slot without recording an edit (storage filling a loaded or companion object). */
    public void load(String slot, Object value) {
        values.put(slot, value);
    }

    /** The slots edited since the object was signed or last written. */
    public Set<String> getModifiedSlots() {
        return Collections.unmodifiableSet(modified);
    }

    /** Marks the present state as the stored one: the object is permanent, with no recorded edits. */
    public void sign() {
        permanent = true;
        modified.clear();
    }

    /** A read-only copy for readers (or a writable detached copy). */
    public OmeaObject copy(boolean readOnly) {
        OmeaObject copy = new OmeaObject(id, permanent);
        copy.values.putAll(values);
        copy.modified.addAll(modified);
        copy.readOnly = readOnly;
        return copy;
    }

    void bind(EditableContext context) {
        this.context = context;
        this.readOnly = false;
    }

    private void change(String slot, Object value) {
        if (readOnly) {
            reject("Object " + id + " is read-only; edit it through an editable context");
            return;
        }
        values.put(slot, value);
        modified.add(slot);
    }

    private void reject(String message) {
        OmeaException error = new OmeaException(message);
        if (context != null)
            context.reportError(error);
        else
            throw new IllegalStateException(message, error);
    }

    public String toString() {
        return id + " " + values;
    }
}
