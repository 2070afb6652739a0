/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;

/** Makes the functions of objects: the object itself, its key, an attribute, a reference path. */
public class OmeaFunctions {
    private OmeaFunctions() {
    }

    /** The object's own id. */
    public static OmeaIdFunction self(OmeaPool pool) {
        return new Self(pool);
    }

    /** The key of the object's id (the id itself in a pool without single keys). */
    public static OmeaFunction key(OmeaPool pool) {
        return new Key(pool);
    }

    /** The value of the attribute of the object. */
    public static OmeaFunction attribute(OmeaPool pool, String slot) {
        return new Attribute(self(pool), slot);
    }

    /** The value of the attribute of the object the id function leads to. */
    public static OmeaFunction attribute(String slot, OmeaIdFunction source) {
        return new Attribute(source, slot);
    }

    /** The id the reference of the object refers to. */
    public static Reference path(OmeaPool pool, String slot) {
        return new Reference(self(pool), slot);
    }

    /** The id the reference of the object the id function leads to refers to. */
    public static Reference reference(String slot, OmeaIdFunction source) {
        return new Reference(source, slot);
    }

    private static class Self extends OmeaIdFunction {
        private static final long serialVersionUID = 1L;
        private final OmeaPool pool;

        Self(OmeaPool pool) {
            this.pool = pool;
        }

        public OmeaPool getSourcePool() {
            return pool;
        }

        public OmeaPool getResultPool() {
            return pool;
        }

        public OmeaObject getResultObject(OmeaContext context, OmeaObject object) {
            return object;
        }
    }

    private static class Key extends OmeaFunction {
        private static final long serialVersionUID = 1L;
        private final OmeaPool pool;

        Key(OmeaPool pool) {
            this.pool = pool;
        }

        public OmeaPool getSourcePool() {
            return pool;
        }

        public Object getResultFor(OmeaContext context, OmeaObject object) {
            return object.getId() instanceof SimplePool.Id ? ((SimplePool.Id) object.getId()).getKey() : object.getId();
        }
    }

    private static class Attribute extends OmeaFunction {
        private static final long serialVersionUID = 1L;
        private final OmeaIdFunction source;
        private final String slot;

        Attribute(OmeaIdFunction source, String slot) {
            if (!source.getResultPool().isAttribute(slot))
                throw new IllegalArgumentException("No attribute " + slot + " in pool " + source.getResultPool().getId());
            this.source = source;
            this.slot = slot;
        }

        public OmeaPool getSourcePool() {
            return source.getSourcePool();
        }

        public Object getResultFor(OmeaContext context, OmeaObject object) throws OmeaException {
            OmeaObject holder = source.getResultObject(context, object);
            return holder == null ? null : holder.getAttribute(slot);
        }
    }
}
