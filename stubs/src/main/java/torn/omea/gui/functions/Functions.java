/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectFunctionModel;

/** Makes functions of objects: converters of Omea functions, fixed values. */
public class Functions {
    private Functions() {
    }

    /** A converter for the objects of a set (an OmeaObjectSetModel) or of a pool's space (an OmeaPoolSpace). */
    public static OmeaToObjectFunctionConverter converter(Object setOrSpace, OmeaContext context) {
        if (setOrSpace instanceof OmeaObjectSetModel) {
            OmeaObjectSetModel set = (OmeaObjectSetModel) setOrSpace;
            return new OmeaToObjectFunctionConverter(set, set.getPool(), context);
        }
        if (setOrSpace instanceof OmeaPoolSpace)
            return new OmeaToObjectFunctionConverter(null, ((OmeaPoolSpace) setOrSpace).getPool(), context);
        throw new IllegalArgumentException("Neither a set of a pool nor a pool's space: " + setOrSpace);
    }

    /** The same value for every object. */
    public static <R> ObjectFunctionModel<Object, R> fixed(R value) {
        return new FixedFunction<Object, R>(value);
    }
}
