/*
 * Specialises the SQL connector for Microsoft SQL Server, choosing between two optional JDBC
 * drivers loaded once per class. The constructor keeps the driver that accepts the URL, preferring
 * the 2005 driver, and the overridden hooks tell the shared SQL layer how to read column values,
 * map Java classes to SQL types, bind nulls and probe a connection. IDs are drawn from max(ID)+1
 * queries, with lastIDs holding the last value handed out per table so repeated calls before an
 * insert still move forward. CLOB and BLOB writes are refused, so large values go in as ordinary
 * statement parameters.
 */
package palio.connectors;

import java.io.IOException;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.pelements.PMedia;
import palio.pelements.PObject;

/**
 * 
 * <div>
 * <code>
 * <H3>Configuration</H3><br/>
 * 
 * palio.connector.url=jdbc:microsoft:sqlserver://host:port;user=login;password=password<br/>
 * <br/>
 * <H3>Url</H3>
 * jdbc:microsoft:sqlserver://host:port;user=login;password=password<br/>
 * jdbc:sqlserver://host[;instanceName=instance][;databaseName=database][;user=login][;password=password]<br/>
 * [;integratedSecurity=[true|false]][;domain=domain]<br/>
 * </code>
 * </div>
 */
public class MSSQLConnector extends SQLPalioConnector {

	/**
	 * Either driver may be null when its class is not on the classpath; every use checks for that
	 * first.
	 */
	private static Driver MSSQLDriver2k;
	private static Driver MSSQLDriver2k5;

	// last ID given out by getSequence for each table
	private final Map lastIDs = new HashMap();

	static {
		try {
			MSSQLDriver2k = (Driver) Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver")
					.newInstance();
		} catch(Exception e) {
			Logger.info("No MSSQL 2000 Driver.");
		}
		try {
			MSSQLDriver2k5 = (Driver) Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
					.newInstance();
		} catch(Exception e) {
			Logger.info("No MSSQL 2005 Driver.");
		}
	}

	/**
	 * The 2005 driver is asked first, so a URL both accept is attributed to it, matching the
	 * constructor's choice.
	 */
	public static boolean acceptsURL(String url) {
		if(accepts2k5URL(url)) {
			return true;
		}
		return accepts2kURL(url);
	}

	private static boolean accepts2kURL(String url) {
		try {
			return MSSQLDriver2k != null && MSSQLDriver2k.acceptsURL(url);
		} catch(SQLException e) {
			return false;
		}
	}

	private static boolean accepts2k5URL(String url) {
		try {
			return MSSQLDriver2k5 != null && MSSQLDriver2k5.acceptsURL(url);
		} catch(SQLException e) {
			return false;
		}
	}

	public MSSQLConnector(String url, Properties configuration) {
		super(url, configuration);

		// sprawdzenie czy mamy sterownik obsługujący url konekcji MSSQL
		if(accepts2k5URL(url)) {
			driver = MSSQLDriver2k5;
		} else if(accepts2kURL(url)) {
			driver = MSSQLDriver2k;
		} else {
			Logger.fatal("Unable to set MSSQL driver for " + url); // no instance is set yet
		}

	}

	public int getType() {
		return SQLConnectable.MSSQL;
	}

	/**
	 * Integer-like columns with scale 0 come back as Long, with SQL NULL detected through wasNull
	 * since getLong returns 0 for it; a scale above 0 gives a BigDecimal at the column scale, e.g.
	 * DECIMAL(10,2) holding 3.5 returns 3.50.
	 */
	protected final Object resolveDataValue(ResultSet resultSet, int index) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		int type = metaData.getColumnType(index);
		int scale = metaData.getScale(index);

		switch(type) {
			case Types.TIMESTAMP:
				Timestamp timestamp = resultSet.getTimestamp(index);
				return timestamp != null ? new Date(timestamp.getTime()) : null;
			case Types.TINYINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
				if(scale > 0) {
					BigDecimal bigDecimal = resultSet.getBigDecimal(index);
					return bigDecimal != null ? bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_EVEN)
							: null;
				} else {
					long value = resultSet.getLong(index);
					return resultSet.wasNull() ? null : new Long(value);
				}
			case Types.LONGVARCHAR:
				try {
					return resultSet.getString(index);
				} catch(SQLException exc) {
					// A LONGVARCHAR that cannot be read yields a single space instead of an error.
					return " ";
				}
			case Types.FLOAT:
			case Types.DOUBLE:
			default:
				return resultSet.getObject(index);
		}
	}

	/**
	 * Exact class match only, so subclasses and every unlisted type map to Types.OTHER.
	 */
	protected final int resolveJavaType(Class clazz) {
		if(clazz == String.class) {
			return Types.VARCHAR;
		}
		if(clazz == Timestamp.class) {
			return Types.TIMESTAMP;
		}
		if(clazz == Long.class) {
			return Types.BIGINT;
		}
		if(clazz == BigDecimal.class) {
			return Types.DECIMAL;
		}
		if(clazz == byte[].class) {
			return Types.VARBINARY;
		}
		return Types.OTHER;
	}

	/**
	 * Nulls are always bound as a string-typed null, whatever the column type.
	 */
	protected final void setNull(PreparedStatement pstmt, int index) throws SQLException {
		pstmt.setString(index, null);
	}

	/**
	 * Liveness probe: any trivial query that throws shows the connection is broken.
	 */
	protected final void refreshConnection(PooledConnection connection) throws SQLException {
		((SQLConnection) connection).getStatement().executeQuery("select getdate()");
	}

	public Long getFreeSessionID() throws PalioException {
		return getSequence("P_SESSIONS");
	}

	public Long getFreeRegionID() throws PalioException {
		return getSequence("P_REGIONS");
	}

	public Long getFreeUserID() throws PalioException {
		return getSequence("P_USERS");
	}

	public Long getFreeRoleID() throws PalioException {
		return getSequence("P_ROLES");
	}

	public Long getFreePrivID() throws PalioException {
		return getSequence("P_PRIVS");
	}

	protected void writeClob(Clob clob, String content) throws SQLException, IOException {
		throw new SQLException("Operation not supported on MSSQL Server");
	}

	protected void writeBlob(Blob blob, byte[] content) throws SQLException, IOException {
		throw new SQLException("Operation not supported on MSSQL Server");
	}

	/**
	 * Synchronized because lastIDs is shared by all callers of this connector; a null name yields
	 * null without touching the database.
	 */
	public synchronized Long getSequence(String name) throws PalioException {
		if(name == null) {
			return null;
		}
		// A trailing "_S" is dropped so sequence-style names resolve to the table, e.g.
		// "P_USERS_S" reads from P_USERS.
		if(name.endsWith("_S")) {
			name = name.substring(0, name.length() - 2);
		}
		Object[] pset = readLine("select max(ID)+1 from " + name);
		Long id = (Long) pset[0];
		Long last = (Long) lastIDs.get(name); // given out, maybe not inserted yet
		// Covers IDs given out but not inserted yet: if max(ID)+1 is 42 and 42 was already handed
		// out, 43 is returned; an empty table (null max) continues from the last value, or starts
		// at LONG_ONE.
		if(last != null && (id == null || id.longValue() <= last.longValue())) {
			id = new Long(last.longValue() + 1);
		}
		lastIDs.put(name, id != null ? id : LONG_ONE);
		return id != null ? id : LONG_ONE;
	}

	/**
	 * Inserts every P_MEDIA column in one statement, binding the content as a plain parameter
	 * since writeBlob is unsupported.
	 */
	public void putMedia(PMedia media) throws PalioException {
		write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { media.getID(),
				media.getTypeID(), media.getMimeTypeID(), media.getLastUpdated(),
				new Long(media.getSize()), media.getName(), media.getFileName(), media.getContent(),
				media.getDescription() });
	}

	/**
	 * The compression flag is stored as "Y" or "N".
	 */
	public void putObject(PObject object) throws PalioException {
		write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, CODE, COMPRESSION) "
				+ "values (?, ?, ?, ?, ?, ?, ?)", new Object[] { object.getID(), object.getTypeID(),
				object.getName(), object.getTag(), object.getDescription(), object.getCode(),
				object.isCompress() ? "Y" : "N" });
	}

}
