/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.functions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunction;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;

/**
 * The path of an object in a hierarchy, e.g. of a type: from the object the source leads to, the step
 * (a reference such as "parent") is followed up to the top; the attribute's values of the objects met
 * are joined with '.' from the top down ("site.news.item").
 */
public class PathFunction implements OmeaFunctionModel {
    private static final long serialVersionUID = 1L;

    private final OmeaIdFunction source;
    private final OmeaIdFunction step;
    private final OmeaFunction attribute;

    public PathFunction(OmeaIdFunction source, OmeaIdFunction step, OmeaFunction attribute) {
        this.source = source;
        this.step = step;
        this.attribute = attribute;
    }

    public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
        OmeaObject object = context.get(id, false);
        object = object == null ? null : source.getResultObject(context, object);
        if (object == null)
            return null;
        List<String> parts = new ArrayList<String>();
        Set<OmeaObjectId> met = new HashSet<OmeaObjectId>();
        for (; object != null && met.add(object.getId()); object = step.getResultObject(context, object)) {
            Object value = attribute.getResultFor(context, object);
            parts.add(0, value == null ? "" : value.toString());
        }
        return String.join(".", parts);
    }
}
