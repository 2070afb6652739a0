/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.util.VetoException;

/** A function of the objects of a pool: a value computed from the object of an id, read through a context. */
public interface OmeaFunctionModel extends Serializable {
    Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException, VetoException;
}
