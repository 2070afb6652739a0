/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.gui.OmeaPoolSpace;

/** The ids that a reference of the objects of a set leads to, e.g. the objects of all the tasks. */
public class AccessedSetModel2 extends AccessedSetModel<OmeaObjectId> implements OmeaObjectSetModel {
    private final OmeaObjectSetModel set;
    private final OmeaPool pool;

    public AccessedSetModel2(OmeaObjectSetModel set, String reference) {
        super(set, new OmeaToFunctionBridge(set, set.getContext(), OmeaFunctions.path(set.getPool(), reference)),
            new OmeaPoolSpace(set.getPool().getReferencedPool(reference)));
        this.set = set;
        this.pool = set.getPool().getReferencedPool(reference);
    }

    public OmeaPool getPool() {
        return pool;
    }

    public OmeaContext getContext() {
        return set.getContext();
    }
}
