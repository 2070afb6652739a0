/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;

/** Functions of the objects of a pool (of a set, if given) read through a context; see Functions.converter. */
public class OmeaToObjectFunctionConverter implements OmeaToObjectFunctionConverter2 {
    private final ObjectSetModel set;
    private final OmeaPool pool;
    private final OmeaContext context;

    public OmeaToObjectFunctionConverter(ObjectSetModel set, OmeaPool pool, OmeaContext context) {
        this.set = set;
        this.pool = pool;
        this.context = context;
    }

    public ObjectFunctionModel convert(OmeaFunctionModel function) {
        return new OmeaToFunctionBridge(set, context, function);
    }

    public ObjectFunctionModel key() {
        return convert(OmeaFunctions.key(pool));
    }

    public ObjectFunctionModel attribute(String slot) {
        return convert(OmeaFunctions.attribute(pool, slot));
    }

    /** The id the object's reference leads to. */
    public ObjectFunctionModel reference(String slot) {
        return convert(OmeaFunctions.path(pool, slot));
    }
}
