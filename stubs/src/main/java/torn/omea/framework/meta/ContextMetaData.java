/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.meta;

import torn.omea.framework.core.OmeaPool;

/** The schema of an object database: its pools by id. */
public interface ContextMetaData {
    /** The pool of this id; IllegalArgumentException if there is none. */
    OmeaPool getPool(String id);
}
