/*
 * Maps object pools to SQL tables and carries out loading, id allocation and storing through one
 * palio SQLConnector. A subclass registers tables, and load selects the key columns followed by
 * the mapped columns, reading ids in chunks. Each row becomes an object through per-column
 * Handlers. store turns the created, changed and deleted objects of a ChangeSet into insert,
 * update and delete statements. Key handlers turn key columns into pool object ids, with two per
 * pair pool. The table map keeps registration order and is consulted by getTable and sharesTable.
 */
package palio.services;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import palio.PalioException;
import palio.connectors.SQLConnector;

import torn.omea.framework.core.ChangeSet;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.server.sql.SQLTable;
import torn.omea.framework.server.sql.SQLTableExtension;

/**
 * Odwzorowanie pul obiektów na tabele SQL, wykonywane przez palio {@link SQLConnector}.
 * Podklasa opisuje tabele (addSimpleTable, addTable); ta klasa czyta i zapisuje wiersze:
 * Y/N ↔ Boolean, liczby ↔ Long/Integer/BigInteger, nowe klucze z sekwencji TABELA_S.
 */
public class SQLConnectorDatabase {

	/** Zamienia wartość kolumny na wartość slotu i odwrotnie. */
	public interface Handler {
		Object fromSQL(Object value);

		Object toSQL(Object value);
	}

	/**
	 * Most ids placed in one select by load; for example, 450 ids give three queries of 200, 200
	 * and 50 ids.
	 */
	private static final int CHUNK = 200;

	protected final ContextMetaData metadata;
	protected final SQLConnector connector;
	/**
	 * One table per pool; registering a second table for the same pool replaces the first but
	 * keeps its place in the order.
	 */
	private final Map<OmeaPool, SQLTable> tables = new LinkedHashMap<OmeaPool, SQLTable>();

	public SQLConnectorDatabase(ContextMetaData metadata, SQLConnector connector) {
		this.metadata = metadata;
		this.connector = connector;
	}

	public ContextMetaData getMetaData() {
		return metadata;
	}

	public SQLConnector getConnector() {
		return connector;
	}

	/** Tabela puli o kluczu w kolumnie ID. */
	public SQLTable addSimpleTable(String pool, String table) {
		return addSimpleTable(pool, table, null);
	}

	public SQLTable addSimpleTable(String pool, String table, SQLTableExtension extension) {
		SQLTable result = new SQLTable(metadata.getPool(pool), table, extension);
		addTable(result);
		return result;
	}

	public void addTable(SQLTable table) {
		tables.put(table.getPool(), table);
	}

	/** Konwersja wartości klasy <tt>type</tt>. */
	public Handler handler_generic(final Class type) {
		return new Handler() {
			public Object fromSQL(Object value) {
				// A value already of the target class is returned as is, except a Date, which is
				// copied into a plain java.util.Date below even when it is a Timestamp.
				if (value == null || type.isInstance(value) && !(value instanceof Date))
					return value;
				if (type == Boolean.class) {
					if (value instanceof Number)
						return Boolean.valueOf(((Number) value).intValue() != 0);
					String s = value.toString().trim();
					// Text is true only for Y or T in either case, or for 1, after trimming, so N,
					// F, 0 and any other text read as false; a number is true when nonzero, e.g. 2
					// gives true and 0 false.
					return Boolean.valueOf(s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("T") || s.equals("1"));
				}
				if (type == Long.class)
					return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
				if (type == Integer.class)
					return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
				if (type == BigInteger.class)
					return value instanceof BigDecimal ? ((BigDecimal) value).toBigInteger()
						: value instanceof Number ? BigInteger.valueOf(((Number) value).longValue()) : new BigInteger(value.toString().trim());
				if (type == Date.class)
					return new Date(((Date) value).getTime());
				if (type == String.class)
					return value.toString();
				return value;
			}

			public Object toSQL(Object value) {
				// Booleans are written as the Y and N text that fromSQL reads back as true and
				// false.
				if (value instanceof Boolean)
					return ((Boolean) value).booleanValue() ? "Y" : "N";
				if (value instanceof BigInteger)
					return Long.valueOf(((BigInteger) value).longValue());
				// Dates are written as Timestamp with the same millisecond time.
				if (value instanceof Date)
					return new Timestamp(((Date) value).getTime());
				return value;
			}
		};
	}

	/** Zamienia klucz obiektu wskazanej puli na jego id. */
	private Handler handler_reference(final SimplePool pool) {
		// The referenced pool's key class picks the conversion; fromSQL wraps the converted key as
		// that pool's object id, and toSQL takes the key back out of a SimplePool.Id.
		final Handler key = handler_generic(pool.getKeyClass());
		return new Handler() {
			public Object fromSQL(Object value) {
				return value == null ? null : pool.getObjectId(key.fromSQL(value));
			}

			public Object toSQL(Object value) {
				return value == null ? null : key.toSQL(((SimplePool.Id) value).getKey());
			}
		};
	}

	private Handler handler(SQLTable table, SQLTable.Column column) {
		// A GENERIC column takes the class of its slot's attribute, DATE and TIMESTAMP both
		// convert to Date, the large kinds convert to String or byte[], and every other kind is
		// handled as a reference to a simple pool.
		switch (column.kind) {
			case SQLTable.GENERIC:
				return handler_generic(table.getPool().getAttributeClass(column.slot));
			case SQLTable.DATE:
			case SQLTable.TIMESTAMP:
				return handler_generic(Date.class);
			case SQLTable.LARGE_TEXT:
				return handler_generic(String.class);
			case SQLTable.LARGE_BYTES:
				return handler_generic(byte[].class);
			default:
				return handler_reference((SimplePool) table.getPool().getReferencedPool(column.slot));
		}
	}

	/** Konwertery kolumn klucza: dla puli prostej klucz, dla puli par klucze lewej i prawej. */
	private Handler[] keyHandlers(SQLTable table) {
		OmeaPool pool = table.getPool();
		// A pair pool has two key columns, which reference its left and right simple pools.
		if (pool instanceof PairPool)
			return new Handler[] {
				handler_reference((SimplePool) ((PairPool) pool).getLeftPool()),
				handler_reference((SimplePool) ((PairPool) pool).getRightPool()) };
		// For a simple pool, a key handler set on the table wins; without one, the pool's key
		// class decides the conversion.
		Handler handler = (Handler) table.getKeyHandler();
		return new Handler[] { handler != null ? handler : handler_generic(((SimplePool) pool).getKeyClass()) };
	}

	private Object[] keyValues(SQLTable table, OmeaObjectId id) {
		Handler[] handlers = keyHandlers(table);
		// The id decides how many values are produced: a PairPool.Id gives two, matching the two
		// handlers of a pair table, and any other id gives one from its key.
		if (id instanceof PairPool.Id)
			return new Object[] {
				handlers[0].toSQL(((PairPool.Id) id).getLeft()), handlers[1].toSQL(((PairPool.Id) id).getRight()) };
		return new Object[] { handlers[0].toSQL(((SimplePool.Id) id).getKey()) };
	}

	/**
	 * Every row handed to read starts with the key columns, so row[0], and for pairs row[1], hold
	 * the keys.
	 */
	private OmeaObjectId idFromRow(OmeaPool pool, Handler[] handlers, Object[] row) {
		if (pool instanceof PairPool)
			return ((PairPool) pool).getObjectId((OmeaObjectId) handlers[0].fromSQL(row[0]), (OmeaObjectId) handlers[1].fromSQL(row[1]));
		return ((SimplePool) pool).getObjectId(handlers[0].fromSQL(row[0]));
	}

	public SQLTable getTable(OmeaPool pool) throws OmeaException {
		// A pool with no registered table is an error rather than an empty result.
		SQLTable table = tables.get(pool);
		if (table == null)
			throw new OmeaException("Pool " + pool.getId() + " is not stored in the database");
		return table;
	}

	/**
	 * Builds one equality test per key column joined with and; for example, keys LEFT_ID and
	 * RIGHT_ID give "LEFT_ID = ? and RIGHT_ID = ?", with parameters in keyValues order.
	 */
	private static String keyCondition(SQLTable table) {
		String[] keys = table.getKeyColumns();
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < keys.length; i++)
			sql.append(i > 0 ? " and " : "").append(keys[i]).append(" = ?");
		return sql.toString();
	}

	/** Obiekty puli o podanych id (wszystkie dla null). */
	public List<OmeaObject> load(OmeaPool pool, Collection<OmeaObjectId> ids) throws OmeaException {
		SQLTable table = getTable(pool);
		String[] keys = table.getKeyColumns();
		StringBuffer select = new StringBuffer("select ");
		for (int i = 0; i < keys.length; i++)
			select.append(i > 0 ? ", " : "").append(keys[i]);
		for (SQLTable.Column column : table.getColumns())
			select.append(", ").append(column.column);
		select.append(" from ").append(table.getTableName());
		// The extension's filter, when present, is bracketed and added to every select, so it
		// narrows both the full load and the load by ids.
		String filter = table.getExtension() != null ? table.getExtension().getFilter() : null;

		List<OmeaObject> result = new ArrayList<OmeaObject>();
		if (ids == null) {
			// A null id collection loads the whole table in one query, without chunking.
			read(table, select + (filter != null ? " where (" + filter + ")" : "") + orderBy(keys), null, result);
			return result;
		}
		// An empty id collection runs no query and returns an empty list.
		List<OmeaObjectId> list = new ArrayList<OmeaObjectId>(ids);
		String condition = keyCondition(table);
		for (int start = 0; start < list.size(); start += CHUNK) {
			List<OmeaObjectId> chunk = list.subList(start, Math.min(list.size(), start + CHUNK));
			StringBuffer where = new StringBuffer(" where (");
			List<Object> params = new ArrayList<Object>();
			for (int i = 0; i < chunk.size(); i++) {
				where.append(i > 0 ? " or " : "").append('(').append(condition).append(')');
				for (Object value : keyValues(table, chunk.get(i)))
					params.add(value);
			}
			where.append(')');
			if (filter != null)
				where.append(" and (").append(filter).append(')');
			// Chunks are read one after another into the same list, so results are sorted by key
			// within a chunk and follow chunk order overall.
			read(table, select.toString() + where + orderBy(keys), params.toArray(), result);
		}
		return result;
	}

	private static String orderBy(String[] keys) {
		StringBuffer order = new StringBuffer(" order by ");
		for (int i = 0; i < keys.length; i++)
			order.append(i > 0 ? ", " : "").append(keys[i]);
		return order.toString();
	}

	private void read(SQLTable table, String sql, Object[] params, List<OmeaObject> result) throws OmeaException {
		LinkedList rows;
		try {
			rows = params == null ? connector.read(sql) : connector.read(sql, params);
		} catch (PalioException e) {
			throw new OmeaException(e);
		}
		// Mapped columns follow the key columns, so table column i is found at row[keys + i].
		int keys = table.getKeyColumns().length;
		Handler[] keyHandlers = keyHandlers(table);
		List<SQLTable.Column> columns = table.getColumns();
		Handler[] handlers = new Handler[columns.size()];
		for (int i = 0; i < handlers.length; i++)
			handlers[i] = handler(table, columns.get(i));
		OmeaObjectFactory factory = table.getPool().getFactory();
		for (Iterator it = rows.iterator(); it.hasNext();) {
			Object[] row = (Object[]) it.next();
			OmeaObject object = factory.createObject(idFromRow(table.getPool(), keyHandlers, row), false);
			for (int i = 0; i < handlers.length; i++)
				object.load(columns.get(i).slot, handlers[i].fromSQL(row[keys + i]));
			factory.signObject(object);
			result.add(object.copy(true));
		}
	}

	/** Nowe id puli prostej o kluczu Long: z sekwencji TABELA_S. */
	public OmeaObjectId newObjectId(OmeaPool pool) throws OmeaException {
		SQLTable table = getTable(pool);
		// Only simple pools with Long keys get generated ids; for a table PERSONS, the value comes
		// from the sequence PERSONS_S.
		if (!(pool instanceof SimplePool) || ((SimplePool) pool).getKeyClass() != Long.class)
			throw new OmeaException("New objects of pool " + pool.getId() + " need a given key");
		try {
			return ((SimplePool) pool).getObjectId(connector.getSequence(table.getTableName() + "_S"));
		} catch (PalioException e) {
			throw new OmeaException(e);
		}
	}

	/** Zapisuje zmiany: wstawia utworzone, uaktualnia zmienione sloty, usuwa skasowane. */
	public void store(ChangeSet changes) throws OmeaException {
		try {
			// Created objects are inserted first, then changed ones are updated, then deleted ids
			// are removed; a PalioException at any step stops the rest and is rethrown as
			// OmeaException.
			for (OmeaObject object : changes.getCreated())
				insert(getTable(object.getPool()), object);
			for (OmeaObject object : changes.getChanged())
				update(getTable(object.getPool()), object);
			for (OmeaObjectId id : changes.getDeleted()) {
				SQLTable table = getTable(id.getPool());
				connector.write("delete from " + table.getTableName() + " where " + keyCondition(table), keyValues(table, id));
			}
		} catch (PalioException e) {
			throw new OmeaException(e);
		}
	}

	/** Kolumny i wartości do zapisu (bez fantomów i slotów, które rozszerzenie pomija). */
	private void values(SQLTable table, OmeaObject object, boolean insert, List<String> columns, List<Object> values) {
		SQLTableExtension extension = table.getExtension();
		for (SQLTable.Column column : table.getColumns()) {
			// Phantom columns are never written; an update writes only slots in getModifiedSlots,
			// while an insert writes all other columns.
			if (column.kind == SQLTable.PHANTOM || !insert && !object.getModifiedSlots().contains(column.slot))
				continue;
			Object value = object.getAttribute(column.slot);
			if (extension != null) {
				// The extension may override a slot: DONT_WRITE_SLOT skips the column,
				// GET_DEFAULT_VALUE keeps the object's value, and any other result is written in
				// its place.
				Object special = insert ? extension.getValueForInsert(column.slot) : extension.getValueForUpdate(column.slot);
				if (special == SQLTableExtension.DONT_WRITE_SLOT)
					continue;
				if (special != SQLTableExtension.GET_DEFAULT_VALUE)
					value = special;
			}
			columns.add(column.column);
			values.add(handler(table, column).toSQL(value));
		}
	}

	private void insert(SQLTable table, OmeaObject object) throws PalioException, OmeaException {
		// When another pool maps the same table, the row may already exist; a key count above zero
		// writes all slots into it as an update instead of inserting a second row.
		if (sharesTable(table)) {
			Object[] row = connector.readLine("select count(*) from " + table.getTableName() + " where " + keyCondition(table),
				keyValues(table, object.getId()));
			if (((Number) row[0]).longValue() > 0) {
				write(table, object, true);
				return;
			}
		}
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		String[] keys = table.getKeyColumns();
		Object[] keyValues = keyValues(table, object.getId());
		// Key columns lead the column list in keyValues order, followed by the slot columns added
		// by values.
		for (int i = 0; i < keys.length; i++) {
			columns.add(keys[i]);
			values.add(keyValues[i]);
		}
		values(table, object, true, columns, values);
		StringBuffer names = new StringBuffer();
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < columns.size(); i++) {
			names.append(i > 0 ? ", " : "").append(columns.get(i));
			marks.append(i > 0 ? ", ?" : "?");
		}
		String[] extra = table.getExtension() != null ? table.getExtension().getInsert() : null;
		// The extension's pair is appended as literal SQL, not as parameters: extra[0] after the
		// column names and extra[1] after the value marks.
		if (extra != null) {
			names.append(", ").append(extra[0]);
			marks.append(", ").append(extra[1]);
		}
		connector.write("insert into " + table.getTableName() + " (" + names + ") values (" + marks + ")", values.toArray());
	}

	private void update(SQLTable table, OmeaObject object) throws PalioException, OmeaException {
		write(table, object, false);
	}

	/** Uaktualnia wiersz obiektu: wszystkie sloty (allSlots) lub tylko zmienione. */
	private void write(SQLTable table, OmeaObject object, boolean allSlots) throws PalioException, OmeaException {
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		values(table, object, allSlots, columns, values);
		String extra = table.getExtension() != null ? table.getExtension().getUpdate() : null;
		// With no columns to set and no extension update text, no statement is sent, e.g. when
		// every modified slot is phantom or skipped.
		if (columns.isEmpty() && extra == null)
			return;
		StringBuffer sql = new StringBuffer("update ").append(table.getTableName()).append(" set ");
		for (int i = 0; i < columns.size(); i++)
			sql.append(i > 0 ? ", " : "").append(columns.get(i)).append(" = ?");
		// The extension's update text is appended as literal SQL, preceded by a comma only when
		// set pairs come first.
		if (extra != null)
			sql.append(columns.isEmpty() ? "" : ", ").append(extra);
		sql.append(" where ").append(keyCondition(table));
		// Key parameters follow the set values, matching the order of the ? marks in set and then
		// in where.
		for (Object value : keyValues(table, object.getId()))
			values.add(value);
		// Zero updated rows means the object's row is missing, which is reported as an error.
		if (connector.write(sql.toString(), values.toArray()).intValue() == 0)
			throw new OmeaException("No object " + object.getPool().getId() + " " + object.getId() + " to update");
	}

	/** Czy tę samą tabelę odwzorowuje też inna pula (np. obiekty i ich tagi). */
	private boolean sharesTable(SQLTable table) {
		// Table names are compared without regard to case, and a table is never compared with
		// itself.
		for (SQLTable other : tables.values())
			if (other != table && other.getTableName().equalsIgnoreCase(table.getTableName()))
				return true;
		return false;
	}
}
