/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core.std;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.StandardContextMetaData;

/** A pool described by its slots: attributes (a value class) and references (a pool), in the order added. */
public abstract class StandardPool implements OmeaPool {
    private static final long serialVersionUID = 1L;

    /** Makes plain objects, with their identity and companion references set. */
    public static final OmeaObjectFactory cubeFactory = new OmeaObjectFactory() {
        public OmeaObject createObject(OmeaObjectId id, boolean created) {
            OmeaObject object = new OmeaObject(id, false);
            ((StandardPool) id.getPool()).initObject(object);
            return object;
        }

        public void signObject(OmeaObject object) {
            object.sign();
        }
    };

    private static final int ATTRIBUTE = 0, REFERENCE = 1, DEPENDENT = 2, IDENTITY = 3;

    private final StandardContextMetaData metaData;
    private final String id;
    private final OmeaObjectFactory factory;
    private final Map<String, Slot> slots = new LinkedHashMap<String, Slot>();
    private final List<PairPool> pairPools = new ArrayList<PairPool>();

    private static class Slot {
        final int kind;
        final Class attributeClass;
        final StandardPool pool;

        Slot(int kind, Class attributeClass, StandardPool pool) {
            this.kind = kind;
            this.attributeClass = attributeClass;
            this.pool = pool;
        }
    }

    protected StandardPool(StandardContextMetaData metaData, String id, OmeaObjectFactory factory) {
        this.metaData = metaData;
        this.id = id;
        this.factory = factory;
    }

    /** The pair pools pairing this pool's objects: a pair goes with a deleted object (see EditableContext). */
    public List<PairPool> getPairPools() {
        return pairPools;
    }

    public void addAttribute(String name, Class attributeClass) {
        slots.put(name, new Slot(ATTRIBUTE, attributeClass, null));
    }

    public void addReference(String name, StandardPool pool) {
        addReference(name, pool, false);
    }

    /** With {@code dependent}, the reference is to the companion of the same key (see OmeaPool.isDependent). */
    public void addReference(String name, StandardPool pool, boolean dependent) {
        slots.put(name, new Slot(dependent ? DEPENDENT : REFERENCE, null, pool));
    }

    /** A reference "parent" to an object of this pool (a tree). */
    public void addParentReference() {
        addReference("parent", this);
    }

    protected void addIdentityReference(String name, StandardPool pool) {
        slots.put(name, new Slot(IDENTITY, null, pool));
    }

    public String getId() {
        return id;
    }

    public Collection<String> getSlotCollection() {
        return Collections.unmodifiableCollection(slots.keySet());
    }

    public boolean isAttribute(String slot) {
        Slot s = slots.get(slot);
        return s != null && s.kind == ATTRIBUTE;
    }

    public boolean isReference(String slot) {
        Slot s = slots.get(slot);
        return s != null && s.kind != ATTRIBUTE;
    }

    public boolean isSlotReadonly(String slot) {
        Slot s = slots.get(slot);
        return s != null && (s.kind == DEPENDENT || s.kind == IDENTITY);
    }

    public boolean isDependent(String slot) {
        Slot s = slots.get(slot);
        return s != null && s.kind == DEPENDENT;
    }

    public OmeaObjectId getCompanionId(String slot, OmeaObjectId id) {
        return ((SimplePool) getReferencedPool(slot)).getObjectId(((SimplePool.Id) id).getKey());
    }

    public Class getAttributeClass(String slot) {
        Slot s = slots.get(slot);
        if (s == null || s.kind != ATTRIBUTE)
            throw new IllegalArgumentException("No attribute " + slot + " in pool " + id);
        return s.attributeClass;
    }

    public OmeaPool getReferencedPool(String slot) {
        Slot s = slots.get(slot);
        if (s == null || s.kind == ATTRIBUTE)
            throw new IllegalArgumentException("No reference " + slot + " in pool " + id);
        return s.pool;
    }

    public OmeaObjectFactory getFactory() {
        return factory;
    }

    /** Sets the slots a new object takes from its id: companion references (and, in pairs, the identity). */
    protected void initObject(OmeaObject object) {
        for (String slot : slots.keySet())
            if (isDependent(slot))
                object.load(slot, getCompanionId(slot, object.getId()));
    }

    protected Object writeReplace() throws ObjectStreamException {
        return new StandardContextMetaData.Ref(metaData.getClass().getName(), metaData.getName(), id);
    }

    public String toString() {
        return id;
    }
}
