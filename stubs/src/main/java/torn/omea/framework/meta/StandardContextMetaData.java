/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.meta;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;

/**
 * Metadata built by a subclass's constructor from simple pools (one key), dictionaries (simple pools of
 * name/value) and pair pools (a relation of two simple pools). Each instance is known by its name, so
 * pools and metadata read from a stream resolve to the instance of this virtual machine.
 */
public class StandardContextMetaData implements ContextMetaData, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<String, StandardContextMetaData> registry = new HashMap<String, StandardContextMetaData>();

    private final String name;
    private final Map<String, OmeaPool> pools = new LinkedHashMap<String, OmeaPool>();

    public StandardContextMetaData(String name) {
        this.name = name;
        synchronized (registry) {
            registry.put(name, this);
        }
    }

    public String getName() {
        return name;
    }

    public OmeaPool getPool(String id) {
        OmeaPool pool = pools.get(id);
        if (pool == null)
            throw new IllegalArgumentException("No pool " + id + " in " + name);
        return pool;
    }

    public SimplePool createSimplePool(String id, Class keyClass) {
        return createSimplePool(id, keyClass, StandardPool.cubeFactory);
    }

    public SimplePool createSimplePool(String id, Class keyClass, OmeaObjectFactory factory) {
        return add(new SimplePool(this, id, keyClass, factory));
    }

    /** A simple pool of entries with a name and a value. */
    public SimplePool createDictionary(String id, Class keyClass) {
        SimplePool pool = createSimplePool(id, keyClass);
        pool.addAttribute("name", String.class);
        pool.addAttribute("value", String.class);
        return pool;
    }

    public PairPool createPairPool(String id, OmeaPool left, OmeaPool right, String leftSlot, String rightSlot) {
        return add(new PairPool(this, id, (StandardPool) left, (StandardPool) right, leftSlot, rightSlot));
    }

    private <T extends OmeaPool> T add(T pool) {
        if (pools.containsKey(pool.getId()))
            throw new IllegalArgumentException("Pool " + pool.getId() + " already exists in " + name);
        pools.put(pool.getId(), pool);
        return pool;
    }

    /** The metadata of this name, made by (the static initialiser of) the class named. */
    public static StandardContextMetaData forName(String className, String name) {
        try {
            Class.forName(className, true, StandardContextMetaData.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException ignored) {
            }
        }
        synchronized (registry) {
            StandardContextMetaData meta = registry.get(name);
            if (meta == null)
                throw new IllegalStateException("No metadata " + name);
            return meta;
        }
    }

    protected Object writeReplace() throws ObjectStreamException {
        return new Ref(getClass().getName(), name, null);
    }

    /** How metadata and pools travel in streams: by name. */
    public static class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String className;
        private final String name;
        private final String pool;

        public Ref(String className, String name, String pool) {
            this.className = className;
            this.name = name;
            this.pool = pool;
        }

        protected Object readResolve() throws ObjectStreamException {
            StandardContextMetaData meta = forName(className, name);
            return pool == null ? meta : meta.getPool(pool);
        }
    }
}
