/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.util.VetoException;

/** The functions of OmeaFunctions: they know the pool they apply to and can be computed from an object in hand. */
public abstract class OmeaFunction implements OmeaFunctionModel {
    private static final long serialVersionUID = 1L;

    /** The pool of the objects this function applies to. */
    public abstract OmeaPool getSourcePool();

    /** The value for the object (of the source pool). */
    public abstract Object getResultFor(OmeaContext context, OmeaObject object) throws OmeaException;

    public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException, VetoException {
        OmeaObject object = context.get(id, false);
        return object == null ? null : getResultFor(context, object);
    }
}
