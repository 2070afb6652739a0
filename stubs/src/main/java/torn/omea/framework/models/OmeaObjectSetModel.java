/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.models.ObjectSetModel;

/** A set of object ids of one pool, read from a context. */
public interface OmeaObjectSetModel extends ObjectSetModel<OmeaObjectId> {

    OmeaPool getPool();

    OmeaContext getContext();
}
