/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core.std;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Comparator;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.meta.StandardContextMetaData;

/**
 * A relation: its objects are identified by an object of the left pool and one of the right pool, which
 * are also its two read-only references (leftSlot, rightSlot).
 */
public class PairPool extends StandardPool {
    private static final long serialVersionUID = 1L;

    private final StandardPool left;
    private final StandardPool right;
    private final String leftSlot;
    private final String rightSlot;

    public PairPool(StandardContextMetaData metaData, String id, StandardPool left, StandardPool right, String leftSlot, String rightSlot) {
        super(metaData, id, cubeFactory);
        this.left = left;
        this.right = right;
        this.leftSlot = leftSlot;
        this.rightSlot = rightSlot;
        addIdentityReference(leftSlot, left);
        addIdentityReference(rightSlot, right);
        left.getPairPools().add(this);
        right.getPairPools().add(this);
    }

    public StandardPool getLeftPool() {
        return left;
    }

    public StandardPool getRightPool() {
        return right;
    }

    public OmeaObjectId getObjectId(OmeaObjectId leftId, OmeaObjectId rightId) {
        if (leftId.getPool() != left || rightId.getPool() != right)
            throw new IllegalArgumentException("Pool " + getId() + " pairs " + left.getId() + " with " + right.getId());
        return new Id(this, leftId, rightId);
    }

    /** The text of Id.toString(): left key, comma, right key. */
    public OmeaObjectId parseId(String text) throws ParseException {
        int comma = text.indexOf(',');
        if (comma < 0)
            throw new ParseException("Not an id of pool " + getId() + ": " + text, 0);
        return getObjectId(left.parseId(text.substring(0, comma)), right.parseId(text.substring(comma + 1)));
    }

    protected void initObject(OmeaObject object) {
        super.initObject(object);
        Id id = (Id) object.getId();
        object.load(leftSlot, id.getLeft());
        object.load(rightSlot, id.getRight());
    }

    public Comparator getDefaultComparator() {
        return new PairComparator();
    }

    private static class PairComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 1L;

        public int compare(Object a, Object b) {
            Id x = (Id) a, y = (Id) b;
            int c = x.left.getPool().getDefaultComparator().compare(x.left, y.left);
            return c != 0 ? c : x.right.getPool().getDefaultComparator().compare(x.right, y.right);
        }
    }

    /** The id of a pair: the ids of its left and right objects. */
    public static class Id implements OmeaObjectId {
        private static final long serialVersionUID = 1L;

        private final PairPool pool;
        private final OmeaObjectId left;
        private final OmeaObjectId right;

        Id(PairPool pool, OmeaObjectId left, OmeaObjectId right) {
            this.pool = pool;
            this.left = left;
            this.right = right;
        }

        public PairPool getPool() {
            return pool;
        }

        public OmeaObjectId getLeft() {
            return left;
        }

        public OmeaObjectId getRight() {
            return right;
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).pool == pool && ((Id) o).left.equals(left) && ((Id) o).right.equals(right);
        }

        public int hashCode() {
            return (pool.getId().hashCode() * 31 + left.hashCode()) * 31 + right.hashCode();
        }

        public String toString() {
            return left + "," + right;
        }
    }
}
