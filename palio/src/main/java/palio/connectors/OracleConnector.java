/*
 * Connects to an Oracle database through a shared JDBC driver that is loaded once when the class
 * loads, and converts column values into plain Java objects: dates, Longs or scaled BigDecimals,
 * Strings and byte arrays. Values in CLOB and BLOB columns are written through wrapper streams
 * that count what was written and, on close, trim the large object to that length with a PL/SQL
 * call on the object's own connection. putMedia and putObject first insert a row holding an empty
 * large object, then write the content into it, so the insert must come before the write.
 */
package palio.connectors;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import palio.Logger;
import palio.PalioException;
import palio.pelements.PMedia;
import palio.pelements.PObject;

class OracleConnector extends SQLPalioConnector {

    static {
        // If the driver class cannot be loaded, only a log entry is made and OracleDriver stays
        // null.
        try {
            OracleDriver = (Driver)Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
        } catch (Exception e) {
            Logger.info("No ORACLE Driver.");
        }
    }

    /**
     * Declared with no initializer, so the value assigned by the static block above is not
     * overwritten.
     */
    private static Driver OracleDriver;


    /**
     * Returns false rather than failing when no driver was loaded; a SQLException from the driver
     * is wrapped in a PalioException.
     */
    public static final boolean acceptsURL(String connectionString) throws PalioException {
        try {
            return (OracleDriver != null && OracleDriver.acceptsURL(connectionString));
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public OracleConnector(String connectionString, Properties parameters) {
        super(connectionString, parameters);
        // The inherited driver may be null here when the static loading failed.
        driver = OracleDriver;
    }

    public int getType() {
        return SQLConnectable.ORACLE;
    }

    
    //////////////////////////////////////
    // ABSTRACTS implementation
    //////////////////////////////////////
    
    /**
     * Extracts data value corresponding column at specified position 
     * of row pointed by specified <tt>ResultSet</tt>. For NUMERIC columns
     * recognizes if contents of data is fixed point or integer.
     * 
     * @throws SQLException on any SQL related exception
     */
    protected final Object resolveDataValue(ResultSet set, int i) throws SQLException {
        // Column type and scale are read from the metadata on each call, so each column is decided
        // on its own.
        ResultSetMetaData meta = set.getMetaData();
        int type = meta.getColumnType(i);        
        int scale = meta.getScale(i);        
        switch (type) {
        case Types.TIMESTAMP :
            Timestamp val = set.getTimestamp(i);
            return (val != null? new java.util.Date(val.getTime()) : null);
        case Types.NUMERIC :
            // A positive scale keeps the declared number of decimals, e.g. scale 2 turns 1.5 into
            // 1.50, and half-even rounding applies if there are more digits.
            if (scale > 0) {
                BigDecimal bigVal = set.getBigDecimal(i);
                return (bigVal != null? bigVal.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null);
            } else {
                BigDecimal bigVal = set.getBigDecimal(i);
                // longValueExact throws when the value has a fraction or does not fit a long, e.g.
                // 12345678901234567890, which falls to the catch below.
                try {
                    return (bigVal != null ? new Long(bigVal.longValueExact()) : null);
                } catch (ArithmeticException e) {
                    return bigVal; // no declared scale: a fraction or a value beyond a long
                }
            }

        case Types.CLOB :
            Clob clob = set.getClob(i);
            // LOB positions start at 1, so this reads the whole content from the first character.
            return (clob != null ? clob.getSubString(1, (int) clob.length()) : null);
        case Types.BLOB :
            Blob blob = set.getBlob(i);
            return (blob != null ? blob.getBytes(1, (int) blob.length()) : null);
            
        default :
            return set.getObject(i);
        }
    }
    /**
     * Classes are compared by identity, so a subclass of any listed class falls through to
     * Types.OTHER.
     */
    protected final int resolveJavaType(Class ofClass) throws SQLException {
        // VARCHAR2 column
        if (ofClass == String.class) return Types.CHAR;
        // TIMESTAMP column
        if (ofClass == Timestamp.class) return Types.TIMESTAMP;
        // NUMBER column
        if (ofClass == Long.class) return Types.NUMERIC;
        // NUMBER column
        if (ofClass == BigDecimal.class) return Types.NUMERIC;
        // CLOB column
        if (ofClass == Clob.class) return Types.CLOB;
        // BLOB column
        if (ofClass == Blob.class) return Types.BLOB;
        // LONG RAW column
        if (ofClass == byte[].class) return Types.VARBINARY;
        return Types.OTHER;
    }
    protected final void setNull(PreparedStatement st, int i) throws SQLException {
        // Binds a null string whatever the column's type.
        st.setString(i, null);
    }
    protected final void refreshConnection(PooledConnection con) throws SQLException {
    	// Simple refresh query for Oracle
    	((SQLConnection)con).getStatement().executeQuery("select sysdate from dual");
    }

    /**
     * The clob must be the Oracle driver's CLOB, or the cast fails. Closing the BufferedWriter
     * flushes it and closes the trimming writer, which then cuts the clob to the number of
     * characters written, so no tail from longer earlier content remains, e.g. 40 characters
     * written over 100 leave 40.
     */
    protected void writeClob(Clob clob, String value) throws SQLException, IOException {
    	// Trims clob
    	Writer w = new BufferedWriter(trimmingWriter(clob, ((CLOB)clob).getCharacterOutputStream()));
    	try {
    		w.write(value);
    		w.flush();
    	} finally {
    		w.close();
    	}
    }
    
    /**
     * Same as writeClob for bytes: the blob must be the Oracle driver's BLOB, and closing the
     * stream trims it to the byte count written.
     */
    protected void writeBlob(Blob blob, byte[] value) throws SQLException, IOException {
    	// Trims blob
    	OutputStream w = new BufferedOutputStream(trimmingOutputStream(blob, ((BLOB)blob).getBinaryOutputStream()));
    	try {
    		w.write(value);
    		w.flush();
    	} finally {
    		w.close();
    	}
    }

    
    /**
     * Implementation for <tt>Oracle</tt> server.
     * Uses
     * <pre>
     * select &lt;sequence&gt;.nextval from dual
     * </pre>
     * to get next sequence.
     */
    public Long getSequence(String sequence) throws PalioException {
        // The cast matches the Long that resolveDataValue returns for a NUMERIC value with no
        // positive scale that fits in a long.
        return (Long) readLine("select " + sequence + ".nextval from dual")[0];
    }

    /**
     * Inserts the media row with an empty BLOB, then writes the content into it.
     */
    public void putMedia(PMedia obj) throws PalioException {
        write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, " +
                "NAME, FILE_NAME, CONTENT, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB(), ?)",
                new Object[]{obj.getID(), obj.getTypeID(), obj.getMimeTypeID(), obj.getLastUpdated(), new Long(obj.getSize()),
                        obj.getName(), obj.getFileName(), obj.getDescription()});
        // The select locks the newly inserted row with for update while its empty BLOB is filled
        // with the media content.
        writeLob("select content from p_media where id=? for update", new Object[]{obj.getID()}, obj.getContent());
    }
    
    /**
     * Inserts the object row with an empty CLOB, then writes the tag into it.
     */
    public void putObject(PObject obj) throws PalioException {
        // The compression flag is stored as the single character Y or N, and the tag column starts
        // as an empty CLOB that the next call fills.
        write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, CODE, COMPRESSION) values (?, ?, ?, EMPTY_CLOB(), ?, ?, ?)",
                new Object[]{obj.getID(), obj.getTypeID(), obj.getName(), obj.getDescription(), obj.getCode(), obj.isCompress() ? "Y" : "N"});
        writeLob("select tag from p_objects where id=? for update", new Object[]{obj.getID()}, obj.getTag());                
    }

    /////////////////////////////
    // Writing of clob and blob fields
    /////////////////////////////
    
    
    
    

    private static CallableStatement getTrimStatement(Connection connection) throws SQLException {
        return connection.prepareCall("BEGIN dbms_lob.trim(:p_lob, :p_length); END;");
    }

    /**
     * Runs on the connection that owns the LOB. A SQLException becomes an IOException because this
     * is called from close(); a failure to close the statement is ignored.
     */
    private static void trim(Object lob, long length) throws IOException {
        CallableStatement st = null;
        try {
            st = getTrimStatement((lob instanceof CLOB ? ((CLOB) lob).getJavaSqlConnection() : ((BLOB) lob).getJavaSqlConnection()));
            st.setObject(1, lob);
            st.setLong(2, length);
            st.executeUpdate();
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        } finally {
            if (st != null)
                try {
                    st.close();
                } catch (SQLException e) {
                    // cannot close statement
                }
        }
    }

    /**
     * OutputStream's other write methods end in the two overrides below, so totalLen counts every
     * byte passed through.
     */
    static OutputStream trimmingOutputStream(final Object blob, final OutputStream out) {
        return new OutputStream() {
            long totalLen = 0;

            public void close() throws IOException {
                // The underlying stream is closed before trimming so that all written bytes are in
                // the LOB before its length is cut.
                out.close();
                trim(blob, this.totalLen);
            }

            public void flush() throws IOException {
                out.flush();
            }

            public void write(int arg0) throws IOException {
                out.write(arg0);
                totalLen++;
            }

            public void write(byte[] arg0, int arg1, int arg2) throws IOException {
                out.write(arg0, arg1, arg2);
                totalLen += arg2;
            }
        };

    }

    /**
     * Writer's string and single-character writes pass through write(char[], int, int), so this
     * one override counts all characters.
     */
    static Writer trimmingWriter(final Object clob, final Writer out) {
        return new Writer() {
            long totalLen = 0;

            public void close() throws IOException {
                // Closed first for the same reason as the byte stream: the content must be in
                // place before the trim.
                out.close();
                trim(clob, this.totalLen);
            }

            public void flush() throws IOException {
                out.flush();
            }

            public void write(char[] arg0, int arg1, int arg2) throws IOException {
                out.write(arg0, arg1, arg2);
                totalLen += arg2;
            }
        };
    }
    /**
     * Reads the data and index tablespace names from the connector properties, using USERS or INDX
     * when a value is missing or empty, and reads the specification version of the connectors
     * package.
     */
    public void updateDatabase() throws PalioException {
        // parsing out the tablespace information
        String tablespaceData = properties.getProperty("DataTablespace");
        String tablespaceIndx = properties.getProperty("indexTablespace");
        
        // providing eventually the default values
        if (tablespaceData == null || tablespaceData.equals("")) tablespaceData = "USERS";
        if (tablespaceIndx == null || tablespaceIndx.equals("")) tablespaceIndx = "INDX";
        
        String currentDbVersion = Connector.class.getPackage().getSpecificationVersion();
    }
    
    

}
