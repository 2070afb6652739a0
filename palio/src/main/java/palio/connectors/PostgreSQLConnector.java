/*
 * Reads PostgreSQL result columns into plain Java values and maps Java classes to JDBC type codes,
 * for a SQL connector whose driver is loaded once when the class initializes. acceptsURL and the
 * constructor both use that shared static driver, so when the driver class is absent the connector
 * accepts no URL. Timestamps become java.util.Date, numerics become Long or scaled BigDecimal, and
 * LOBs are read fully into a String or byte array; sequence values come from nextval through
 * readLine.
 */
package palio.connectors;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

class PostgreSQLConnector extends SQLPalioConnector {

	/**
	 * Shared by every instance; it stays null when the driver cannot be loaded, which the static
	 * block only logs.
	 */
	private static Driver postgresqlDriver = null;

	static {
		try {
			postgresqlDriver = (Driver) Class.forName("org.postgresql.Driver").newInstance();
		} catch (Exception e) {
			Logger.info("No PostgreSQL Driver.");
		}
	}

	public final static boolean acceptsURL(String url) throws PalioException {
		try {
			// The null check turns a missing driver into a plain false; driver errors are
			// rewrapped as PalioException.
			return (postgresqlDriver != null && postgresqlDriver.acceptsURL(url));
		} catch (java.sql.SQLException e) {
			throw new PalioException(e);
		}
	}

	public PostgreSQLConnector(String url, Properties properties) {
		super(url, properties);
		this.driver = postgresqlDriver;
	}

	public int getType() {
		return SQLConnectable.POSTGRESQL;
	}

	/**
	 * Picks the conversion from the column's JDBC type and declared scale in the result metadata;
	 * a SQL NULL yields null in each branch.
	 */
	protected final Object resolveDataValue(ResultSet rset, int index) throws java.sql.SQLException {
		ResultSetMetaData meta = rset.getMetaData();
		int type = meta.getColumnType(index);
		int scale = meta.getScale(index);
		switch (type) {
			case Types.BINARY:
				return rset.getBytes(index);
			case Types.TIMESTAMP:
				java.sql.Timestamp timestamp = rset.getTimestamp(index);
				// Only the millisecond value is kept, so precision below a millisecond is dropped.
				return timestamp != null ? new java.util.Date(timestamp.getTime()) : null;
			case Types.NUMERIC:
				// With a declared scale the value is rounded half-even to it, e.g. scale 2 turns
				// 12.5 into 12.50.
				if (scale > 0) {
					BigDecimal bd = rset.getBigDecimal(index);
					return bd != null ? bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
				}
				// With no scale an integral value becomes a Long, e.g. 42 becomes Long 42.
				BigDecimal number = rset.getBigDecimal(index);
				try {
					return number != null ? new Long(number.longValueExact()) : null;
				} catch (ArithmeticException e) {
					return number; // no declared scale: a fraction or a value beyond a long
				}

			case Types.CLOB:
				Clob clob = rset.getClob(index);
				// LOB positions start at 1, so the whole content is read from the first character
				// up to its length.
				return clob != null ? clob.getSubString(1L, (int) clob.length()) : null;
			case Types.BLOB:
				Blob blob = rset.getBlob(index);
				return blob != null ? blob.getBytes(1L, (int) blob.length()) : null;
			default:
				return rset.getObject(index);
		}
	}

	/**
	 * Unlisted classes fall back to OTHER; byte[] maps to BINARY while Blob maps to BLOB.
	 */
	protected final int resolveJavaType(Class clazz) {
		if (clazz == String.class) {
			return Types.VARCHAR;
		} else if (clazz == Timestamp.class) {
			return Types.TIMESTAMP;
		} else if (clazz == Long.class) {
			return Types.BIGINT;
		} else if (clazz == BigDecimal.class) {
			return Types.NUMERIC;
		} else if (clazz == Clob.class) {
			return Types.CLOB;
		} else if (clazz == Blob.class) {
			return Types.BLOB;
		} else if (clazz == byte[].class) {
			return Types.BINARY;
		} else {
			return Types.OTHER;
		}
	}

	protected final void setNull(PreparedStatement ps, int pos) throws SQLException {
		// Binds null through setObject rather than a typed null, leaving the SQL type to the
		// driver.
		ps.setObject(pos, null);
	}

	protected final void refreshConnection(PooledConnection connection) throws SQLException {
	}

	/**
	 * Overwrites from the first character; writeBlob does the same from the first byte.
	 */
	protected void writeClob(Clob clob, String value) throws SQLException {
		clob.setString(1L, value);
	}

	protected void writeBlob(Blob blob, byte[] value) throws SQLException {
		blob.setBytes(1L, value);
	}

	public Long getSequence(String sequenceName) throws PalioException {
		// The sequence name is bound as a parameter and cast to regclass on the server, so it is
		// resolved as a relation name rather than spliced into the SQL; the first column of the
		// returned row is cast to Long.
		return (Long) readLine("select nextval(CAST(? AS regclass))", new Object[]{sequenceName})[0];
	}
}
