/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.util.VetoException;

/** A function whose value is an object id (of the result pool): the object itself, or one it refers to. */
public abstract class OmeaIdFunction extends OmeaFunction {
    private static final long serialVersionUID = 1L;

    /** The pool of the ids this function gives. */
    public abstract OmeaPool getResultPool();

    /** The object this function leads to from the object (null when a reference on the way is null). */
    public abstract OmeaObject getResultObject(OmeaContext context, OmeaObject object) throws OmeaException;

    public Object getResultFor(OmeaContext context, OmeaObject object) throws OmeaException {
        OmeaObject result = getResultObject(context, object);
        return result == null ? null : result.getId();
    }

    public OmeaObjectId getResult(OmeaContext context, OmeaObjectId id) throws OmeaException, VetoException {
        return (OmeaObjectId) super.getResult(context, id);
    }
}
