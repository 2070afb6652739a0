/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.queries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunction;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;

/** Makes the queries: all or none of a pool, objects by id, by a reference's target, by a like-pattern. */
public class Queries {
    private Queries() {
    }

    /** All the objects of the pool. */
    public static Query all(OmeaPool pool) {
        return new All(pool);
    }

    /** No object (of the pool). */
    public static Query none(OmeaPool pool) {
        return new Ids(pool, Collections.<OmeaObjectId>emptyList());
    }

    /** The object of this id. */
    public static Query is(OmeaObjectId id) {
        return new Ids(id.getPool(), Collections.singletonList(id));
    }

    /** The objects of these ids. */
    public static Query oneOf(Collection ids) {
        List<OmeaObjectId> list = new ArrayList<OmeaObjectId>(new LinkedHashSet<OmeaObjectId>(ids));
        return new Ids(list.isEmpty() ? null : list.get(0).getPool(), list);
    }

    /** The objects of the pool whose reference {@code slot} is null. */
    public static <T> Query accessNull(SimplePool pool, String slot) {
        return new RefAccess(OmeaFunctions.path(pool, slot), Collections.singleton(null));
    }

    /** The objects of the pool whose reference {@code slot} is {@code target}. */
    public static Query refAccess(SimplePool pool, String slot, OmeaObjectId target) {
        return new RefAccess(OmeaFunctions.path(pool, slot), Collections.singleton(target));
    }

    /** The objects the reference path leads from to {@code target}. */
    public static Query refAccess(Reference reference, OmeaObjectId target) {
        return new RefAccess(reference, Collections.singleton(target));
    }

    /** The objects the reference path leads from to one of the targets. */
    public static Query refAccessOneOf(Reference reference, Collection targets) {
        return new RefAccess(reference, targets);
    }

    /**
     * The objects for which the function (an OmeaFunctions function giving text) matches the pattern, where
     * % stands for any text and _ for any one character.
     */
    public static Query isLike(Object function, String pattern, boolean caseSensitive) {
        return new IsLike((OmeaFunction) function, pattern, caseSensitive);
    }

    private static class All extends Query {
        private static final long serialVersionUID = 1L;
        private final OmeaPool pool;

        All(OmeaPool pool) {
            this.pool = pool;
        }

        public OmeaPool getPool() {
            return pool;
        }

        public boolean matches(OmeaContext context, OmeaObject object) {
            return true;
        }
    }

    private static class Ids extends Query {
        private static final long serialVersionUID = 1L;
        private final OmeaPool pool;
        private final List<OmeaObjectId> ids;

        Ids(OmeaPool pool, List<OmeaObjectId> ids) {
            this.pool = pool;
            this.ids = ids;
        }

        public OmeaPool getPool() {
            return pool;
        }

        public Collection<OmeaObjectId> getIds() {
            return Collections.unmodifiableList(ids);
        }

        public boolean matches(OmeaContext context, OmeaObject object) {
            return ids.contains(object.getId());
        }
    }

    private static class RefAccess extends Query {
        private static final long serialVersionUID = 1L;
        private final Reference reference;
        private final Set<Object> targets;

        RefAccess(Reference reference, Collection targets) {
            this.reference = reference;
            this.targets = new HashSet<Object>(targets);
        }

        public OmeaPool getPool() {
            return reference.getSourcePool();
        }

        public boolean matches(OmeaContext context, OmeaObject object) throws OmeaException {
            return targets.contains(reference.getResultFor(context, object));
        }
    }

    private static class IsLike extends Query {
        private static final long serialVersionUID = 1L;
        private final OmeaFunction function;
        private final Pattern pattern;

        IsLike(OmeaFunction function, String like, boolean caseSensitive) {
            this.function = function;
            StringBuilder regex = new StringBuilder();
            for (char c : like.toCharArray()) {
                if (c == '%')
                    regex.append(".*");
                else if (c == '_')
                    regex.append('.');
                else
                    regex.append(Pattern.quote(String.valueOf(c)));
            }
            this.pattern = Pattern.compile(regex.toString(),
                caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }

        public OmeaPool getPool() {
            return function.getSourcePool();
        }

        public boolean matches(OmeaContext context, OmeaObject object) throws OmeaException {
            Object value = function.getResultFor(context, object);
            return value != null && pattern.matcher(value.toString()).matches();
        }
    }
}
