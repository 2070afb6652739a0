/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.models.Space;

/** The space of the object ids of one pool (pools are told apart by their id). */
public class OmeaPoolSpace implements Space<OmeaObjectId> {
    private final OmeaPool pool;

    public OmeaPoolSpace(OmeaPool pool) {
        this.pool = pool;
    }

    public OmeaPool getPool() {
        return pool;
    }

    public boolean contains(Object object) {
        return object instanceof OmeaObjectId && ((OmeaObjectId) object).getPool().getId().equals(pool.getId());
    }

    public boolean equals(Object o) {
        return o instanceof OmeaPoolSpace && ((OmeaPoolSpace) o).pool.getId().equals(pool.getId());
    }

    public int hashCode() {
        return pool.getId().hashCode();
    }

    public String toString() {
        return "space of pool " + pool.getId();
    }
}
