/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.server.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import torn.omea.framework.core.OmeaPool;

/**
 * How a pool is kept in an SQL table: the key column(s) and a column for each stored slot. A slot is
 * generic (its value, converted by the attribute class), a date, a timestamp, large text or bytes, a
 * reference (the key of the referenced object) or a phantom reference (the companion whose key is the
 * value of a column of this row, read-only). The database that owns the table runs the SQL.
 */
public class SQLTable {
    public static final int GENERIC = 0, DATE = 1, TIMESTAMP = 2, LARGE_TEXT = 3, LARGE_BYTES = 4, REFERENCE = 5, PHANTOM = 6;

    /** One stored slot. */
    public static class Column {
        public final String slot;
        public final String column;
        public final int kind;

        Column(String slot, String column, int kind) {
            this.slot = slot;
            this.column = column;
            this.kind = kind;
        }
    }

    private final OmeaPool pool;
    private final String tableName;
    private SQLTableExtension extension;
    private final List<Column> columns = new ArrayList<Column>();
    private String[] keyColumns = { "ID" };
    private Object keyHandler;

    public SQLTable(OmeaPool pool, String tableName) {
        this.pool = pool;
        this.tableName = tableName;
    }

    public SQLTable(OmeaPool pool, String tableName, SQLTableExtension extension) {
        this(pool, tableName);
        this.extension = extension;
    }

    public void generic(String slot) {
        generic(slot, slot);
    }

    public void generic(String slot, String column) {
        add(slot, column, GENERIC);
    }

    public void date(String slot, String column) {
        add(slot, column, DATE);
    }

    public void timestamp(String slot, String column) {
        add(slot, column, TIMESTAMP);
    }

    public void largeText(String slot, String column) {
        add(slot, column, LARGE_TEXT);
    }

    public void largeBytes(String slot) {
        largeBytes(slot, slot);
    }

    public void largeBytes(String slot, String column) {
        add(slot, column, LARGE_BYTES);
    }

    public void mapReference(String slot, String column) {
        add(slot, column, REFERENCE);
    }

    public void mapPhantom(String slot, String column) {
        add(slot, column, PHANTOM);
    }

    /** The key is the column, converted by the handler (one the database gives, e.g. handler_generic). */
    public void mapSimpleIdentity(String column, Object handler) {
        keyColumns = new String[] { column };
        keyHandler = handler;
    }

    /** A pair pool's key: the keys of its left and right objects (the slots are the pool's own identity references). */
    public void mapPairIdentity(String leftSlot, String leftColumn, String rightSlot, String rightColumn) {
        keyColumns = new String[] { leftColumn, rightColumn };
    }

    private void add(String slot, String column, int kind) {
        if (!(kind == REFERENCE || kind == PHANTOM ? pool.isReference(slot) : pool.isAttribute(slot)))
            throw new IllegalArgumentException("Pool " + pool.getId() + " has no " + (kind >= REFERENCE ? "reference " : "attribute ") + slot);
        columns.add(new Column(slot, column, kind));
    }

    public OmeaPool getPool() {
        return pool;
    }

    public String getTableName() {
        return tableName;
    }

    public SQLTableExtension getExtension() {
        return extension;
    }

    public List<Column> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /** The key columns: one for a simple pool, left and right for a pair pool. */
    public String[] getKeyColumns() {
        return keyColumns.clone();
    }

    /** The handler given to mapSimpleIdentity, or null. */
    public Object getKeyHandler() {
        return keyHandler;
    }
}
