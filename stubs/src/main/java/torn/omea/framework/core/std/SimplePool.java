/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core.std;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Comparator;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.meta.StandardContextMetaData;

/** A pool whose objects are identified by one key of the key class (Long or String). */
public class SimplePool extends StandardPool {
    private static final long serialVersionUID = 1L;

    private final Class keyClass;

    public SimplePool(StandardContextMetaData metaData, String id, Class keyClass, OmeaObjectFactory factory) {
        super(metaData, id, factory);
        this.keyClass = keyClass;
    }

    public Class getKeyClass() {
        return keyClass;
    }

    /** The id of the key (a number or its text is taken for a Long key). */
    public OmeaObjectId getObjectId(Object key) {
        if (key == null)
            throw new IllegalArgumentException("No key for pool " + getId());
        if (!keyClass.isInstance(key)) {
            if (keyClass == Long.class && key instanceof Number)
                key = Long.valueOf(((Number) key).longValue());
            else if (keyClass == Long.class && key instanceof String)
                key = Long.valueOf((String) key);
            else if (keyClass == String.class)
                key = key.toString();
            else
                throw new IllegalArgumentException("Pool " + getId() + " has keys of " + keyClass.getName() + ", not " + key);
        }
        return new Id(this, key);
    }

    public OmeaObjectId parseId(String text) throws ParseException {
        if (keyClass == String.class)
            return getObjectId(text);
        try {
            return getObjectId(Long.valueOf(text.trim()));
        } catch (NumberFormatException e) {
            throw new ParseException("Not a key of pool " + getId() + ": " + text, 0);
        }
    }

    public Comparator getDefaultComparator() {
        return new KeyComparator();
    }

    private static class KeyComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 1L;

        public int compare(Object a, Object b) {
            return ((Comparable) ((Id) a).getKey()).compareTo(((Id) b).getKey());
        }
    }

    /** The id of an object of a simple pool; toString() is the key. */
    public static class Id implements OmeaObjectId, Comparable<Id> {
        private static final long serialVersionUID = 1L;

        private final SimplePool pool;
        private final Object key;

        Id(SimplePool pool, Object key) {
            this.pool = pool;
            this.key = key;
        }

        public SimplePool getPool() {
            return pool;
        }

        public Object getKey() {
            return key;
        }

        public int compareTo(Id other) {
            int c = pool.getId().compareTo(other.pool.getId());
            return c != 0 ? c : ((Comparable) key).compareTo(other.key);
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).pool == pool && ((Id) o).key.equals(key);
        }

        public int hashCode() {
            return pool.getId().hashCode() * 31 + key.hashCode();
        }

        public String toString() {
            return String.valueOf(key);
        }
    }
}
