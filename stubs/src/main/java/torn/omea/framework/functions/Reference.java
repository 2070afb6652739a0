/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

/** Follows the reference {@code slot} of the object another id function leads to. */
public class Reference extends OmeaIdFunction {
    private static final long serialVersionUID = 1L;

    private final OmeaIdFunction source;
    private final String slot;

    public Reference(OmeaIdFunction source, String slot) {
        if (!source.getResultPool().isReference(slot))
            throw new IllegalArgumentException("No reference " + slot + " in pool " + source.getResultPool().getId());
        this.source = source;
        this.slot = slot;
    }

    public OmeaPool getSourcePool() {
        return source.getSourcePool();
    }

    public OmeaPool getResultPool() {
        return source.getResultPool().getReferencedPool(slot);
    }

    /** The id the reference leads to, without reading that object. */
    public Object getResultFor(OmeaContext context, OmeaObject object) throws OmeaException {
        OmeaObject holder = source.getResultObject(context, object);
        return holder == null ? null : holder.getReference(slot);
    }

    public OmeaObject getResultObject(OmeaContext context, OmeaObject object) throws OmeaException {
        OmeaObjectId id = (OmeaObjectId) getResultFor(context, object);
        return id == null ? null : context.get(id, false);
    }
}
