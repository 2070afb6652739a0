/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import java.io.Serializable;

/** Identity of an object: its pool and its key in that pool. toString() gives the text QueryUtils.parseId reads. */
public interface OmeaObjectId extends Serializable {
    OmeaPool getPool();
}
