/*
 * Runs SQL over pooled JDBC connections for the interpreter. Queries return row lists or a
 * QueryResult, or hand each row to Palio code or a QueryReader. Updates, batches, stored calls and
 * LOB writes return counts or OUT values. Most public operations take a connection with
 * getConnection; on any Throwable they call reconnect once and repeat the work, call close on the
 * connection if the second try also fails, and hand it back with putConnection in finally.
 * newConnection records in connectorType whether the driver accepted scroll-insensitive
 * statements, and the paging code then either jumps with absolute and last or walks forward with
 * next. Rows are built by getRowFromRSet, which uses the subclass's resolveDataValue unless the
 * column has a named output type.
 */
package palio.connectors;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

/** JDBC connector */
public abstract class SQLConnector extends PooledConnector implements SQLConnectable {
	
  /**
   * Boxed defaults shared by the overloads: a top of 1 starts at the first row, a max of
   * Integer.MAX_VALUE leaves the row count unbounded in practice, and a max of 1 is what readLine
   * uses to get a single row.
   */
  private static final Long longOne = new Long(1);
  private static final Integer integerOne = new Integer(1);
  private static final Integer integerMax = new Integer(Integer.MAX_VALUE);
  
  /**
   * When set, newConnection asks this driver for connections directly with url and properties
   * instead of going through DriverManager.
   */
  protected Driver driver;
  /**
   * Max-rows value read from the scrollable statement of the latest extended connection and used
   * as the fetch size. A value of 0 from getMaxRows, which is JDBC's no-limit value, makes the
   * fetch-size test below fail for every max, so the fetch size is set to 0.
   */
  private int statMaxRows;
  
  /**
   * Values for connectorType. Extended means the driver created a scroll-insensitive, read-only
   * statement, so absolute and last can be used. Simple means it did not, and paging falls back to
   * forward reads with next.
   */
  private final int SIMPLE_CONNECTOR_TYPE = 1;
  private final int EXTENDED_CONNECTOR_TYPE = 2;

  /**
   * Written on every call of newConnection and shared by all connections of this connector. It
   * stays 0 until the first connection is made, which info reports as unknown.
   */
  private int connectorType;

  public SQLConnector(String url, Properties p) {
    super(url, p);
  }

  /**
   * Turns column i of the current row into a value when the caller gave no output type for that
   * column; i is 1-based, as JDBC counts columns.
   */
  protected abstract Object resolveDataValue(ResultSet resultSet, int i) throws SQLException;
    
  /**
   * Maps a class chosen in callableStatement to the JDBC type code passed to registerOutParameter.
   */
  protected abstract int resolveJavaType(Class type) throws SQLException;

  /** Sets null into prep. stmt */
  protected abstract void setNull(PreparedStatement pstmt, int position) throws SQLException;

  /** Writes CLOB into database */
  protected abstract void writeClob(Clob clb, String str) throws Exception;

  /** Write BLOB into database */
  protected abstract void writeBlob(Blob blob, byte[] bytes) throws Exception;

	/**
	 * Opens a connection in auto-commit mode and gives it two statements: a plain one and, if the
	 * driver allows it, a scroll-insensitive read-only one. If creating the scrollable statement
	 * throws, the plain statement fills both roles and the connector switches to simple mode. When
	 * old is given, that same SQLConnection object is re-initialised with the new handles and
	 * returned, so code still holding it keeps a usable object; otherwise a new SQLConnection is
	 * built around this connector.
	 */
	@Override
	protected PooledConnection newConnection(PooledConnection old) throws SQLException {
		Connection con;
		if (driver != null) {
			con = driver.connect(url, properties);			
		}
		else {
			con = DriverManager.getConnection(url, properties);
		}
		// Connections start in auto-commit mode, so each statement run through them is committed
		// as soon as it completes.
		con.setAutoCommit(true);
		Statement simpleStmt = con.createStatement();
		Statement stmt;
		try {
			stmt = con.createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, 
				ResultSet.CONCUR_READ_ONLY
			);
			
			// getMaxRows is read only on this branch, so in simple mode statMaxRows keeps whatever
			// value an earlier connection left, or 0.
			connectorType = EXTENDED_CONNECTOR_TYPE;
			statMaxRows = stmt.getMaxRows();

		}
		catch (Throwable th){
			
			// Throwable is caught here, so any failure, including a driver that refuses the scroll
			// type, selects simple mode instead of failing the whole connection.
			stmt = simpleStmt;

			connectorType = SIMPLE_CONNECTOR_TYPE;
		}
		if (old != null) {
			((SQLConnection) old).init(con, simpleStmt, stmt);
			return old;
		}
		else {
			return new SQLConnection(this, con, simpleStmt, stmt );
		}
	}
	
	/** Metoda obslugi interfejsu QueryReader. Po kazdym next
	 * wiersz przesylany jest do reader-a aby sam przejal zawartosc.
	 * @param filler Obiekt czytajacy kolejne wiersze.
	 * @param rs Resultset.
	 * @param outTypes Lista typow wartosci dla kolumn tabeli wynikowej.
	 * @return Ilosc przetworzonych wierszy. */
	private final int executeQuery(QueryReader filler, ResultSet rs, Object[] outTypes) throws Throwable {
		// Streams every row to filler in result order, with no paging, and returns how many rows
		// were passed to read. With a null outTypes every column goes through resolveDataValue.
		// The result set is closed in finally even if filler throws, and errors from close are
		// ignored.
		int count = 0;
		try {
			try {
				int colCount = rs.getMetaData().getColumnCount();
				while (rs.next() ) {
					filler.read(
						getRowFromRSet(rs, outTypes, colCount)  
					  );
					 ++ count;
				}
			}
			catch (SQLException e) {
				// Only SQL errors are wrapped with the connector's log name; exceptions thrown by
				// filler pass through unchanged.
				throw new PalioException(nameForLog, e);
			}
		}
		finally {
			try {
				rs.close();
			}
			catch (Exception ex) { }			
		}
		return count;
	}
	    
  /** Metoda wykonujaca zadane zapytanie SQL z uzyciem przygotowanego
   * resultset-a.
   * @param rs Przygotowane do obrobki zapytanie SQL
   * @param outTypes Lista typow wartosci SQL dla odpowieniej wartosci wyjsciowej kolumny
   * tabeli wynikowej.
   * @param statement Kod wykonywany dla kazdego przeczytanego wiersza.
   * @param paramName nazwa parametru do ktorego przypisywane sa wiersze.
   * @return Ilosc przetworzonych wierszy.
   * @exception PalioException Wywolywane jesli wystapi blad SQL.
   */
  private final int executeQuery(ResultSet rs, Object[] outTypes, long top, int max, String paramName, PalioCode statement) 
      throws PalioException {
		// top is the 1-based position of the first row to process and max is the number of rows to
		// process. Each processed row is stored in the interpreter parameter paramName before
		// statement.code is executed, so the code sees the current row through that parameter. The
		// returned count is what the calling read logs.
		int count = 0;
		try {
		  try {
        int startFrom = 0;
        if (connectorType == EXTENDED_CONNECTOR_TYPE) {
          // The fetch-size hint is max when it is positive and not above statMaxRows, otherwise
          // statMaxRows. For example, with statMaxRows 100, a max of 50 gives 50 and a max of 500
          // gives 100. Drivers in simple mode get no hint.
          rs.setFetchSize((max <= statMaxRows && max > 0) ? max : statMaxRows);
        }
        int colCount = rs.getMetaData().getColumnCount();
                     
        if (top != 1) {
          if (connectorType != EXTENDED_CONNECTOR_TYPE) {
            // Simple mode skips top - 1 rows with next. For top 3, startFrom becomes 1 and then 2
            // with a next each and stops at 3, so the main loop's first next lands on row 3.
            while (++ startFrom < top && rs.next()) { }
          }
          else {
            // Extended mode jumps straight to row top and processes it here, counting it toward
            // max. If that row does not exist, absolute returns false and leaves the cursor
            // outside the rows, so the following next finds nothing more.
            if (rs.absolute((int) top)) {
               Instance.getCurrent().setParam(paramName, getRowFromRSet(rs, outTypes, colCount));
			            	   PalioCompiler.execute(statement.code);
               ++ count;              
            }                
          }
        }
        // next is called before the max test, so when the limit is reached the cursor has already
        // moved one row past the last processed row.
        while (rs.next() && count ++ < max) {
  		    Instance.getCurrent().setParam(paramName, getRowFromRSet(rs, outTypes, colCount));
			  PalioCompiler.execute(statement.code);
        }
		  }
		  catch (SQLException e) {
		    // SQL errors are wrapped with the connector's log name; other exceptions, such as
		    // those raised while the Palio code runs, pass through unwrapped.
		    throw new PalioException(nameForLog, e);
		  }
    }
    finally {
			try {
        rs.close();
      }
      catch (Exception ex) {
      }
    }
    return count;
  }
    
	/**
	 * Builds a QueryResult holding the column names, the driver-reported column class names, the
	 * rows of the page with no output types, and allCount, the number of rows in the whole result.
	 * In extended mode allCount is the row number of the last row after last(). In simple mode the
	 * rest of the rows are counted by walking forward. With top 1, max 2 and five rows, the loop
	 * adds rows 1 and 2, its third next reads row 3 and makes currRow 3, and counting rows 4 and 5
	 * gives 5.
	 */
	private QueryResult executeQuery(ResultSet rs, long top, int max) 
      throws PalioException {
		QueryResult result;
		try {
		  try {
        int currRow = 0, startFrom = 0;
        if (connectorType == EXTENDED_CONNECTOR_TYPE) {
          rs.setFetchSize((max <= statMaxRows && max > 0) ? max : statMaxRows);
        }

        result = new QueryResult();	
		result.data = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        int colCount = meta.getColumnCount();
        result.columnNames = new String[ colCount ];
        for (int i = 0; i < colCount; ++ i) {
        	// Metadata columns are 1-based, so array slot i holds column i + 1.
        	result.columnNames[ i ] = meta.getColumnName(i + 1);
        }
        result.columnTypes = new String[ colCount ];
        for (int i = 0; i < colCount; ++ i) {
        	result.columnTypes[ i ] = meta.getColumnClassName(i + 1);
        }
				
        if (top != 1) {
          if (connectorType != EXTENDED_CONNECTOR_TYPE) {
            while (++ startFrom < top && rs.next()) { }
          }
          else {
            if (rs.absolute((int) top)) {
			    result.data.add(getRowFromRSet(rs, null, colCount));
               ++ currRow;              
            }                
          }
        }
        while (rs.next() && currRow ++ < max) {
		  	result.data.add(getRowFromRSet(rs, null, colCount));
        }
		if (connectorType == EXTENDED_CONNECTOR_TYPE) {
			// On an empty result last returns false and getRow gives 0, so allCount is 0.
			rs.last();
			result.allCount = rs.getRow();
		}
		else {
			// startFrom plus currRow stands for the rows the cursor has already passed, including
			// the one consumed by the next that ended the page loop.
			int count = startFrom + currRow;
			while (rs.next()) {
				++count;
			}
			result.allCount = count;
					
		}
      }
  		catch (SQLException e) {
	    	throw new PalioException(nameForLog, e);
		  }
    }
    finally {
		try {
       		rs.close();
    	}
      	catch (Exception ex) {
      	}
    }
    return result;
  }
    
  /** Metoda wykonujaca zadane zapytanie SQL z uzyciem przygotowanego
   * resultset-a.
   * @param rs Przygotowane do obrobki zapytanie SQL
   * @param outTypes Lista typow wartosci SQL dla odpowieniej wartosci wyjsciowej kolumny
   * tabeli wynikowej.
   * @param countParam Nazwa parametru do ktorego bedzie przypisana liczba wszystkich wierszy
   * @return LinkedList wynikow.
   * @exception PalioException Wywolywane jesli wystapi blad SQL.
   */
  private final LinkedList executeQuery(ResultSet rs, Object[] outTypes, long top, int max, String countParam) 
      throws PalioException {
		// Uses the same paging as the QueryResult variant but returns the rows as a LinkedList and
		// applies outTypes per column. It counts the whole result only when countParam is given,
		// storing the total under that interpreter parameter as a one-element Object array holding
		// a Long. Counting moves the cursor past the page, so the caller must request a scrollable
		// statement whenever countParam is set.
		LinkedList result;
		try {
		try {
        int currRow = 0;  //Aktualny row
        //Default to forward
        int startFrom = 0 ; 
        if (connectorType == EXTENDED_CONNECTOR_TYPE) {
          rs.setFetchSize((max <= statMaxRows && max > 0) ? max : statMaxRows);
        }
        
        result = new LinkedList();	
        
        int colCount = rs.getMetaData().getColumnCount();
                     
        if (top != 1) {
          if (connectorType != EXTENDED_CONNECTOR_TYPE) {
            while (++ startFrom < top && rs.next() ) {
            }
          }
          else {
               
			 if (rs.absolute((int) top)) {
			    result.add(getRowFromRSet(rs, outTypes, colCount ));
               ++ currRow;
            }                
          }
                   
        }
       // The pre-increment makes max the total number of rows in the list, including any row added
       // through absolute. With top 1 and max 1, row 1 is added, and the next row ends the loop
       // with currRow 2.
       while (rs.next() && ++ currRow <= max) {
	    result.add(getRowFromRSet(rs, outTypes, colCount ));
       } //while
       if (countParam != null) {
         if (connectorType == EXTENDED_CONNECTOR_TYPE) {
		  rs.last ();
		  Instance.getCurrent().setParam(
        	        countParam,
        	        new Object[]{ new Long(rs.getRow() )}
     	            );
          }
          else {
            // With top 1, max 2 and five rows this starts from 0 + 3 and adds the 2 remaining
            // rows, giving 5.
            int count = startFrom+currRow;
            while (rs.next() ) {
		      ++ count;
            }
			Instance.getCurrent().setParam(
        	  countParam,
        	  new Object[]{new Long(count) }
     	    );				   
          }
       }
  }
  catch (SQLException e) {
    throw new PalioException(nameForLog, e);
  }
		  
    }
    finally {
		try {
       		rs.close();
    	}
      	catch (Exception ex) {
      	}
    }
    return result;
  }
  
  /** Zwraca typ wynikowy dla klasy */
  public static final String getOutTypeParamForClass(Class cls) {
    if (cls == String.class) {
      return "String"; 
    }
    else if (cls == java.sql.Timestamp.class) {
      return "Timestamp";
    }
    else if (cls == java.sql.Date.class) {
      return "Date";
    }
    else if (cls == java.util.Date.class) {
      return "Date";
    }
    else if (cls == Long.class) {
      return "Long"; 
    }
    else if (cls == BigDecimal.class) {
      return "BigDecimal";
    }
	else if (cls == BigInteger.class) {
      return "BigInteger";
    }
    else if (cls == Integer.class) {
      return "Integer";
    }
    else if (cls == Clob.class) {
      return "CLOB";
    }
    else if (cls == Blob.class) {
      return "BLOB";
    }
    else if (cls == byte[].class) {
      return "byte[]";
    }
    else {
	  throw new RuntimeException("Unknown class: " + cls.getName());
    }
  }
    
  /** Robi tablice wartosci z danego wiersza rs.
   * @param rs ResultSet z ktorego ma byc wyciagniety wiersz.
   * @param outTypes Tablica z typami wartosci dla kazdej kolumny
   * @param columnCount Ilosc kolumn w set-cie
   * tabeli wynikowej.
   * @return Wyciagnieta tablica wartosci.
   */	
  private final Object[] getRowFromRSet( ResultSet rs, Object[] outTypes, int columnCount) throws SQLException {
    // Builds one row as an array with one slot per column. A null outTypes, or a null entry in it,
    // leaves the conversion to resolveDataValue; otherwise the entry must be a String naming an
    // output type. A non-null outTypes needs at least columnCount entries.
    Object[] arr = new Object[columnCount];
    int i = 0;
    while (i < columnCount) {
      if (outTypes == null || outTypes[i] == null) {
         // Java evaluates arr[i] before the right side, so ++i both passes the 1-based column
         // number and advances the loop: slot 0 gets column 1.
         arr[i] = resolveDataValue(rs, ++ i);
      }
      else {
         arr[i] = getOutTypeFromRSet(rs, (String) outTypes[i], ++ i);
      }
    }
    return arr;
  }

  /** Zwraca obiekt odpowiednio sparsowany z resultsetu */
	private final Object getOutTypeFromRSet(ResultSet rs, String outType, int c) throws SQLException {
		// Reads column c with the getter that fits the type name; "Date" and "Timestamp" both give
		// a java.sql.Timestamp. An unknown name throws SQLException, which the query methods wrap
		// in PalioException.
		if (outType.equals("String")) {
			return rs.getString(c);
		}
		if (outType.equals("Date")) {
			return rs.getTimestamp(c);
		}
		if (outType.equals("Long")) {
			// getLong returns 0 for SQL NULL, so wasNull is checked to return null instead of a
			// false zero; the Integer branch does the same.
			long rL = rs.getLong(c);
			if (rs.wasNull()) {
				return null;
			} 
			return new Long(rL);
		}
		if (outType.equals("Integer")) {
			int rI = rs.getInt(c);
			if (rs.wasNull()) {
				return null;
			}
			else {
			    return new Integer(rI);
			}
		}
		else if (outType.equals("Timestamp")) {
			return rs.getTimestamp(c);
		}
		else if (outType.equals("BigDecimal")) {
			return rs.getBigDecimal(c);
		}
		else if (outType.equals("CLOB")) {
			Clob clb = rs.getClob(c);
			// The whole CLOB is copied into a String starting at position 1, since LOB positions
			// are 1-based, with its length cast to int; the BLOB branch copies bytes the same way.
			return clb != null ? clb.getSubString(1, (int) clb.length()) : null;  
		}
		else if (outType.equals("BLOB")) {
			Blob blob = rs.getBlob(c);
			return blob != null ? blob.getBytes(1, (int) blob.length()) : null;
		}
		else if (outType.equals("byte[]")) {
			return rs.getBytes(c);
		}
		else {
			throw new SQLException("Unsupported SQL type: " + outType);
		}
    }
    
    /** Metoda pomocnicza przygotowujaca statement pod zadane zapytanie
     * i wypelniajaca go wartosciami parametrow z tabeli.
     * @param con Polaczenie
     * @param query Zapytanie SQL
     * @param params Tablica wartosci parametrow
     * @param scroll True jesli stmt ma byc scrollable
     * @return Przygotowany obiekt PreparedStatement
     * @exception SQLException Wywolywane jesli wystapi blad SQL.
     */
    private final PreparedStatement prepareStatement(Connection con, String query, Object[] params, boolean scroll) 
      throws SQLException {
      // A scroll-insensitive read-only statement is prepared only when scrolling is requested and
      // the connector is in extended mode; otherwise a default statement is prepared. Values bind
      // by position from 1 in the order of params, and params must not be null.
      PreparedStatement pstmt;
      if (scroll) {
        pstmt = (connectorType == EXTENDED_CONNECTOR_TYPE ?
			  con.prepareStatement(query,
          ResultSet.TYPE_SCROLL_INSENSITIVE, 
          ResultSet.CONCUR_READ_ONLY) : con.prepareStatement(query)
        );
      }
      else { 
        pstmt = con.prepareStatement(query);
      }
      for(int i = 0; i < params.length; ++ i) {
        if (params[i] != null) {
		  if (params[i] instanceof java.util.Date) {
          	// Any java.util.Date, subclasses included, is bound as a Timestamp with the same
          	// millisecond time, so the time of day is kept.
          	pstmt.setObject(i+1, new java.sql.Timestamp(((java.util.Date) params[i]).getTime()));
          }
          else if (getType() == MSSQL && params[i] instanceof byte[] && 
			((byte[]) params[i]).length > (1024 * 1024) * 10) { //>10M 
          	pstmt.setBinaryStream(i+1, new ByteArrayInputStream( (byte[]) params[i] ), ((byte[]) params[i]).length);/*jest przekazywane jako strumien*/
          }
          else {
            pstmt.setObject(i+1, params[i]);
          }
        }
        else {
          // Null values go to the subclass's setNull, because no SQL type is known for them here.
          setNull(pstmt, i+1);
        }
      }
      return pstmt;
    }
    
    /** Wykonuje zadane zapytanie SQL.
     * @param sql Zapytanie SQL.
     * @return lista przeczytanych wierszy
     * @exception PalioException Rzucony jesli nastapi blad SQL.
     */
    public final LinkedList read(String sql) throws PalioException {
        // Defaults: start at row 1, no row limit, no output types and no count parameter; the same
        // pattern holds for the two overloads below, which add params and outTypes.
        return read(sql, (Object[]) null, (Object[]) null, longOne, integerMax, (String) null);
    }

    /** Wykonuje zadane zapytanie SQL.
     * @param sql Zapytanie SQL.
     * @param params Tablica parametrow.
     * @return lista przeczytanych wierszy
     * @exception PalioException Rzucony jesli nastapi blad SQL.
     */
    public final LinkedList read(String sql, Object[] params) throws PalioException {
        return read(sql, params, (Object[]) null, longOne, integerMax, (String) null);
    }

    /** Wykonuje zadane zapytanie SQL.
     * @param sql Zapytanie SQL.
     * @param params Tablica parametrow.
     * @param outTypes Tablica typow wartosci wynikow.
     * @return lista przeczytanych wierszy
     * @exception PalioException Rzucony jesli nastapi blad SQL.
     */
    public final LinkedList read(String sql, Object[] params, Object[] outTypes) throws PalioException {
        return read(sql, params, outTypes, longOne, integerMax, (String) null);
    }

    /** Metoda wywolywana z interpretera */
    public final LinkedList read(String sql, Long top, Integer max, String countParam) throws PalioException {
      // Interpreter entry points with paging: top and max pass through unchanged, and countParam
      // names the parameter that receives the total row count, or null for none.
      return read(sql, (Object[]) null, (Object[]) null, top, max, countParam);
    }

    /** Metoda wywolywana z interpretera */
    public final LinkedList read(String sql, Object[] params, Long top, Integer max, String countParam) throws PalioException {
      return read(sql, params, (Object[]) null, top, max, countParam);
    }

    /** Wykonuje zadane zapytanie SQL. Kazdy wiersz jest wkladany jako parametr
     * <code>paramName</code> i dla kazdego wiersza wykonywany jest kod.
     * @param paramName parametr w ktorym zawierana jest wartosc.
     * @param sql Zapytanie SQL.
     * @param code Kod Palio
     * @exception PalioException Rzucony jesli nastapi blad SQL.
     */
    public final void read(String paramName, String sql, PalioCode code) throws PalioException {
      // Runs sql over all rows, executing code once per row with the row stored in paramName; the
      // following overloads only add params or outTypes.
      read(paramName, sql, (Object[]) null, (Object[]) null, longOne, integerMax, code);
    }

    /** Wykonuje zadane zapytanie SQL. Kazdy wiersz jest wkladany jako parametr
     * <code>paramName</code> i dla kazdego wiersza wykonywany jest kod.
     * @param paramName parametr w ktorym zawierana jest wartosc.
     * @param sql Zapytanie SQL.
     * @param params Tablica parametrow.
     * @param code Kod Palio
     * @exception PalioException Rzucony jesli nastapi blad SQL.
     */
    public final void read(String paramName, String sql, Object[] params, PalioCode code) throws PalioException {
      read(paramName, sql, params, (Object[]) null, longOne, integerMax, code);
    }

    /** Wykonuje zadane zapytanie SQL. Kazdy wiersz jest wkladany jako parametr
     * <code>paramName</code> i dla kazdego wiersza wykonywany jest kod.
     * @param paramName parametr w ktorym zawierana jest wartosc.
     * @param sql Zapytanie SQL.
     * @param params Tablica parametrow.
     * @param outTypes Tablica typow wartosci wynikow.
     * @param code Kod Palio
     * @exception PalioException Rzucony jesli nastapi blad SQL.
     */
    public final void read(String paramName, String sql, Object[] params, Object[] outTypes, PalioCode code) throws PalioException {
      read(paramName, sql, params, outTypes, longOne, integerMax, code);
    }

    /** Metoda wywolywana z interpretera */
    public final void read(String paramName, String sql, Long top, Integer max, PalioCode code) throws PalioException {
      read(paramName, sql, (Object[]) null, (Object[]) null, top, max, code);
    }

    /** Metoda wywolywana z interpretera */
    public final void read(String paramName, String sql, Object[] params, Long top, Integer max, PalioCode code) throws PalioException {
      read(paramName, sql, params, (Object[]) null, top, max, code);
    }

    /**
     * Reads with max 1 and returns the first row, or null when the query returns none.
     */
    public final Object[] readLine(String sql) throws PalioException {
      LinkedList rows = read(sql, (Object[]) null, (Object[]) null, longOne, integerOne, null);
      return rows.size() > 0 ? (Object[]) rows.get(0) : null;
    }

    public final Object[] readLine(String sql, Object[] params) throws PalioException {
      LinkedList rows = read(sql, params, (Object[]) null, longOne, integerOne, null);
      return rows.size() > 0 ? (Object[]) rows.get(0) : null;
    }

    public final Object[] readLine(String sql, Object[] params, Object[] outTypes) throws PalioException {
      LinkedList rows = read(sql, params, outTypes, longOne, integerOne, null);
      return rows.size() > 0 ? (Object[]) rows.get(0) : null;
    }

    /**
     * Parameterised queries use a fresh PreparedStatement that is closed in finally; queries
     * without parameters run on the connection's own statement, chosen by scrollable, which is not
     * closed here. Scrolling is requested when the page does not start at row 1 or a total is
     * wanted, because both use absolute or last in extended mode. After the first failure
     * reconnect supplies a connection and the whole query runs once more; if that also fails,
     * close is called on the connection and the error is rethrown as PalioException.
     */
    public final LinkedList read(String sql, Object[] params, Object[] outTypes, Long top, Integer max, String countParam) 
    	throws PalioException {
      LinkedList list = null;
      SQLConnection connection = null;
      PreparedStatement stmt = null;
      // The start time is taken only when read tracing is on, so the clock is not read otherwise.
      long topNum = top.longValue(), start = traceRead ? System.currentTimeMillis() : 0l;
      int maxNum = max.intValue();
      boolean scrollable = topNum != 1 || countParam != null;
      try {
	    if (params != null && params.length != 0) {
          try {
            connection = (SQLConnection) getConnection();
            stmt = prepareStatement(connection.getConnection(), sql, params, scrollable);
            list = executeQuery(
  		      stmt.executeQuery(),
              outTypes,
              topNum,
              maxNum,
              countParam
            );
          }
          catch (Throwable e) {
            // reconnect receives the failed connection and the error; the retry prepares the
            // statement again on the connection it returns.
            connection = (SQLConnection)  reconnect(connection, e);
            try {
              stmt = prepareStatement(connection.getConnection(), sql, params, scrollable);
              list = executeQuery(
  	  	          stmt.executeQuery(),
                  outTypes,
                  topNum,
                  maxNum,
                  countParam
                );
            }
            catch (Throwable ex) {
        	  if (connection != null) {
                connection.close();
        	  }
              throw PalioException.putException(nameForLog, ex);
            }
          }
        }
        else {
          try {
            connection = (SQLConnection) getConnection();
            stmt = null;
            list = executeQuery(
    		  connection.getStatement(scrollable).executeQuery(sql),
              outTypes,
              topNum,
              maxNum,
              countParam
            );
          } 
          catch (Throwable e) {
            connection = (SQLConnection) reconnect(connection, e);
            try {
              list = executeQuery(
  			    connection.getStatement(scrollable).executeQuery(sql),
                outTypes,
                topNum,
                maxNum,
                countParam
              );
            }
            catch (Throwable ex) {
        	  if (connection != null) {
                connection.close();
        	  }
              throw PalioException.putException(nameForLog, ex);
            }
          } //catch
        }
      }
      finally {
          if (stmt != null) {
            try {
	          stmt.close();
            }
            catch (Throwable ex) {
            }
          }
          // Runs on success and on failure, including when getConnection failed and connection is
          // still null.
          putConnection(connection);  
		  if (traceRead) {
            // Logs even when the query failed, with -1 rows when no list was produced.
            log(sql, params, topNum, maxNum, list != null ? list.size() : -1, System.currentTimeMillis() - start, "READ");
		  }
      }
      return list;
    }
	
	/**
	 * Always scrollable, because the QueryResult variant of executeQuery counts the whole result.
	 * There are no bind parameters, so the connection's scrollable statement runs sql directly.
	 * The log records result.data.size(), or -1 when nothing was built.
	 */
	public final QueryResult read(String sql, long top, int max) throws PalioException {
		QueryResult result = null;
		SQLConnection connection = null;
		boolean scrollable = true;
		long start = traceRead ? System.currentTimeMillis() : 0l;
		try {
			try {
				connection = (SQLConnection) getConnection();
				result = executeQuery(
				   connection.getStatement(scrollable).executeQuery(sql),
				   top,
				   max
				);
			}
			catch (Throwable e) {
				connection = (SQLConnection) reconnect(connection, e);
				try {
				result = executeQuery(
			   	    connection.getStatement(scrollable).executeQuery(sql),
				    top,
				    max   
					);
				}
				catch (Throwable th) {
					if (connection != null) {
						connection.close();
					}
					throw PalioException.putException(nameForLog, th);
				}
			}
		}
		finally {
			putConnection(connection);
			if (traceRead) {
				log(sql, null, top, max, result != null ? result.data.size() : -1, System.currentTimeMillis() - start, "READ");
			}
		}
		return result;
  	}

    /** Wykonuje zadane zapytanie SQL. Kazdy wiersz jest przekazywany do
     * obiektu QueryReader podanego w parametrze.
     * @param reader Obiekt czytajacy wiersz wynikowy
     * @param sql Zapytanie SQL.
     * @return ilosc przeczytanych wierszy
     * @exception PalioException Rzucony jesli nastapi blad SQL.
     */
	public final int fastRead(QueryReader reader, String sql) throws PalioException {
        // Hands every row, with no paging, output types or tracing, to reader and returns how many
        // rows were handed over, using the connection's default statement. When the first attempt
        // fails, the retry runs the query again from its first row, so reader may get rows it
        // already received.
        SQLConnection connection = null;
		try {
          connection = (SQLConnection) getConnection(); 
          return executeQuery(reader, connection.getStatement().executeQuery(sql), null);
        }
        catch (Throwable e) {
          connection = (SQLConnection) reconnect(connection, e);
          try {
  	        return executeQuery(reader, connection.getStatement().executeQuery(sql), null);
          }
          catch (Throwable ex) {
        		if (connection != null) {
                connection.close();
        		}
            throw PalioException.putException(nameForLog, ex);
          }
        }
        finally {
          putConnection(connection);
		}
	}

    /** Wykonuje zadane zapytanie SQL. Kazdy wiersz jest wkladany jako parametr
     * <code>paramName</code> i dla kazdego wiersza wykonywany jest kod.
     * @param paramName parametr w ktorym zawierana jest wartosc.
     * @param sql Zapytanie SQL.
     * @param params Tablica parametrow.
     * @param outTypes Tablica typow wartosci wynikow.
     * @param code Kod Palio
     * @exception PalioException Rzucony jesli nastapi blad SQL.
     */
    public final void read(String paramName, String sql, Object[] params, Object[] outTypes, Long top, Integer max, PalioCode code) 
    	throws PalioException {
      // Uses the same connection, statement and retry handling as the list-returning read, but
      // runs code for each row instead of collecting rows; count stays -1 in the log when no query
      // finished. Scrolling is requested when the page does not start at row 1 or max is not
      // Integer.MAX_VALUE. A retry after a failure starts again from row top, so code may run
      // again for rows it already saw.
      SQLConnection connection = null;
      PreparedStatement stmt = null;
      int count = -1;
      long topNum = top.longValue(), start = traceRead ? System.currentTimeMillis() : 0l;
      int maxNum = max.intValue();
      boolean scrollable = topNum != 1 || maxNum != Integer.MAX_VALUE;
      try {
        if (params != null && params.length != 0) {
          try {
            connection = (SQLConnection) getConnection();
            stmt = prepareStatement(connection.getConnection(), sql, params, scrollable);
            count = executeQuery(
  		      stmt.executeQuery(),
              outTypes,
              topNum,
              maxNum,
              paramName,
              code
            );
          }
          catch (Throwable e) {
            connection = (SQLConnection)  reconnect(connection, e);
            try {
              stmt = prepareStatement(connection.getConnection(), sql, params, scrollable);
              count = executeQuery(
  	  	          stmt.executeQuery(),
                  outTypes,
                  topNum,
                  maxNum,
                  paramName,
                  code
                );
            }
            catch (Throwable ex) {
              if (connection != null) {
                connection.close();
              }
              throw PalioException.putException(nameForLog, ex);
            }
          }
        }
        else {
          try {
            connection = (SQLConnection) getConnection();
            stmt = null;
            count = executeQuery(
              connection.getStatement(scrollable).executeQuery(sql),
              outTypes,
              topNum,
              maxNum,
              paramName,
              code
            );
          } 
          catch (Throwable e) {
            connection = (SQLConnection) reconnect(connection, e);
            try {
              count = executeQuery(
                connection.getStatement(scrollable).executeQuery(sql),
                outTypes,
                topNum,
                maxNum,
                paramName,
                code
              );
            }
            catch (Throwable ex) {
              if (connection != null) {
                connection.close();
              }
              throw PalioException.putException(nameForLog, ex);
            }
          }
        }
      }
      finally {
          if (stmt != null) {
            try {
	          stmt.close();
            }
            catch (Throwable ex) {
            }
          }
          putConnection(connection);  
		  if (traceRead) {
            log(sql, params, topNum, maxNum, count, System.currentTimeMillis() - start, "READ");
		  }
      }
    }

    /**
     * Runs an update on the connection's default statement and returns the boxed update count;
     * with tracing on, the log entry has no parameters and -1 rows.
     */
    public final Integer write(String sql) throws PalioException {
        SQLConnection connection = null;
        long start = traceWrite ? System.currentTimeMillis() : 0l;
        try {
          try {
            connection = (SQLConnection) getConnection();
            return new Integer(connection.getStatement().executeUpdate(sql));
          }
          catch (Throwable e)  {
            connection = (SQLConnection) reconnect(connection, e);
            try {
              return new Integer(connection.getStatement().executeUpdate(sql));
            }
            catch (Throwable ex) {
              if (connection != null) {
                connection.close();
              }
              throw PalioException.putException(nameForLog, ex);
            }
          }
        }
		finally {
          putConnection(connection);
		  if (traceWrite) {
		    log(sql, null, 0, 0, -1, System.currentTimeMillis() - start, "WRITE");
		  }
        }
    } //execute


	/**
     * Metoda pozwalajaca wykonywac zadania poprzez stmt
     * 
     * @param params
     *            tablica wartosci parametrow.
     * @return zwracana jest liczba wierszy ze zmodyfikowanymi wierszami
     */
    public final Integer write(String sql, Object[] params) throws PalioException {
      // Binds params as the query path does, but always on a non-scrollable PreparedStatement that
      // is closed in finally, and returns the count reported by executeUpdate.
      SQLConnection connection = null;
      PreparedStatement stmt = null;
      long start = traceWrite ? System.currentTimeMillis() : 0l;
      try {
        try {
          connection = (SQLConnection) getConnection();
          stmt = prepareStatement(connection.getConnection(), sql, params, false);
          return new Integer(stmt.executeUpdate());
        } 
        catch (Throwable e) {
          connection = (SQLConnection) reconnect(connection, e);
          try {
            stmt = prepareStatement(connection.getConnection(), sql, params, false);
            return new Integer(stmt.executeUpdate());
          }
          catch (Throwable ex) {
            if (connection != null) {
              connection.close();
            }
            throw PalioException.putException(nameForLog, ex);
          }
        } 
      }
      finally {
          if (stmt != null) {
            try {
	          stmt.close();
            }
            catch (Throwable ex) {
            }
          }
          putConnection(connection);
		  if (traceWrite) {
		    log(sql, params, 0, 0, -1, System.currentTimeMillis() - start, "WRITE");
		  }
      }
    } //execute

    /**
     * Sends every element of sql, each of which must be a String, as one batch on the connection's
     * default statement and returns the counts per statement, boxed, in the same order. After a
     * failure the batch is built again on the statement of the reconnected connection. With
     * tracing on, the statements are joined with "; " into one log entry.
     */
    public final Integer[] write(Object[] sql) throws PalioException {
      SQLConnection connection = null;
      long start = traceWrite ? System.currentTimeMillis() : 0l;
      try {
        try {
          connection = (SQLConnection) getConnection();
          Statement stmt = connection.getStatement();
          for(int i=0; i < sql.length; ++i) {
            stmt.addBatch((String) sql[i]);
          }
          int[] count = stmt.executeBatch();
          Integer[] countObj = new Integer[count.length];
          for(int i = countObj.length - 1; i>=0; --i) {
              countObj[i] = new Integer(count[i]);
          } 
          return countObj;
        }
        catch (Throwable e) {
          connection = (SQLConnection) reconnect(connection, e);
          Statement stmt = connection.getStatement();
          try {
            for (int i=0; i < sql.length; ++i) {
              stmt.addBatch((String)sql[i]);
            } 
            int[] count = stmt.executeBatch();
            Integer[] countObj = new Integer[count.length];
            for(int i = countObj.length - 1; i>=0; --i) {
              countObj[i] = new Integer(count[i]);
            }
            return countObj;
          }
          catch (Throwable ex) {
            if (connection != null) {
              connection.close();
            }
            throw PalioException.putException(nameForLog, ex);
          }
        }     
      }
      finally {
        putConnection(connection);
        if (traceWrite) {
        	StringBuffer buf = new StringBuffer(1024);
        	for (int i = 0; i < sql.length; ++ i) {
        		buf.append(sql[ i ]).append("; ");
        	}
        	log(buf.toString(), null, 0, 0, -1, System.currentTimeMillis() - start, "WRITE");
        }
      }
    }

	/** Wykonuje call statement */
	private final Object[] callableStatement(Connection connection, String sql, Object[] inValues, Object[] inTypes) 
    	throws SQLException {
		// Runs a callable statement in which slot i of inValues and of inTypes both describe
		// parameter i + 1. A non-null value is bound as input, with a Date bound as a Timestamp,
		// and a slot with a type name is registered as output; a slot with both acts as IN OUT.
		// Type names are read only when inValues is not null. The returned array has the length of
		// inTypes, with null in slots that are input only, and the method returns null when no
		// types were given.
		CallableStatement stmt = null;
		try {
			stmt = connection.prepareCall(sql);
			Class[] callTypes = null;
			if (inValues != null) {
				for (int i = 0; i < inValues.length; ++ i) {
					if (inValues[ i ] != null) {
						if (inValues[ i ] instanceof java.util.Date) {
          				  stmt.setObject(i + 1, new java.sql.Timestamp(((java.util.Date) inValues[ i ]).getTime()));
          				} 
          				else {
          				  stmt.setObject(i + 1, inValues[ i ]);
          				}
					}
					else if (inTypes == null || i >= inTypes.length || inTypes[ i ] == null) { // an OUT parameter gets no IN value
						setNull(stmt, i + 1);
					}
				}
				if (inTypes != null) {
					callTypes = new Class[ inTypes.length ];
					for (int i = 0; i < inTypes.length; ++ i) {
						String typeName = (String) inTypes[ i ];
						if (typeName != null) {
							// Accepted output type names. "Date" and "Timestamp" both register as
							// Timestamp, and any other name, "Integer" among them, throws
							// SQLException before the call runs.
							if (typeName.equals("String")) {
								callTypes[ i ] = String.class;
							}
							else if (typeName.equals("Date")) {
								callTypes[ i ] = java.sql.Timestamp.class;
							}
							else if (typeName.equals("Long")) {
								callTypes[ i ] = Long.class;
							}
							else if (typeName.equals("Timestamp")) {
								callTypes[ i ] = java.sql.Timestamp.class;
							}
							else if (typeName.equals("BigDecimal")) {
								callTypes[ i ] = BigDecimal.class;
							}
							else if (typeName.equals("CLOB")) {
								callTypes[ i ] = Clob.class;
							}
							else if (typeName.equals("BLOB")) {
								callTypes[ i ] = Blob.class;
							}
							else if (typeName.equals("byte[]")) {
								callTypes[ i ] = byte[].class;
							}
							else {
								throw new SQLException("Unsupported SQL type: " + typeName);
							}
							stmt.registerOutParameter(i + 1, resolveJavaType(callTypes[ i ]));
						}
					}
				}
			}
			stmt.execute();
			if (callTypes == null) {
				return null;
			}
			// Output values are read back by the class chosen above, so each slot uses the getter
			// that matches its registration.
			Object[] outValues = new Object[ callTypes.length ];
			for (int i = 0; i < callTypes.length; ++i) {
				Class cls = callTypes[ i ];
				if (cls != null) {
					if (cls == String.class) {
						outValues[ i ] = stmt.getString(i + 1);
					}
					else if (cls == Timestamp.class) {
						outValues[ i ] = stmt.getTimestamp(i + 1);
					}
					else if (cls == Long.class) {
						// wasNull distinguishes SQL NULL from a real 0 returned by getLong.
						long rL = stmt.getLong(i + 1);
						outValues[ i ] = stmt.wasNull() ? null : new Long(rL);
					}
					else if (cls == BigDecimal.class) {
						outValues[ i ] = stmt.getBigDecimal(i + 1);
					}
					else if (cls == byte[].class) {
						outValues[ i ] = stmt.getBytes(i + 1);
					}
					else if (cls == Clob.class) {
						Clob clb = stmt.getClob(i + 1);
						// LOB outputs are copied whole, a CLOB into a String and a BLOB into a
						// byte array, starting at position 1.
						outValues[ i ] = clb != null ? clb.getSubString(1, (int) clb.length()) : null;
					}
					else if (cls == Blob.class) {
						Blob blob = stmt.getBlob(i + 1);
						outValues[ i ] = blob != null ? blob.getBytes(1, (int) blob.length()) : null;
					}
				}
			}
			return outValues;
		}
		finally { 
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Throwable ex) {
				}
			}
		}
	}
    
    /**
     * Delegates to setDedicated, passing the log texts for a first start and for a nested start.
     */
    public final void transactionStart() throws PalioException {
      setDedicated("Transaction START", "Nested Transaction START");
    } 

    public final void transactionStop() {
      unsetDedicated("Transaction STOP", "Nested Transaction STOP");
    } 
       
    /**
     * Commits only when getDedicatedLevel() is exactly 1. At level 0, outside a transaction, and
     * at nested levels above 1 it does nothing. Errors are rethrown as PalioException, and the
     * trace line is written only after a successful commit.
     */
    public void commit() throws PalioException {
      if (getDedicatedLevel() == 1) {
        SQLConnection connection = (SQLConnection) getConnection();
        try {
          connection.getConnection().commit();
        }
        catch (Throwable e) {
          throw PalioException.putException(nameForLog, e);
        } finally {
          putConnection(connection);  
        }
        if (traceWrite) {
           log("Transaction COMMIT");
        }
      }
    }
    
    /**
     * Uses the same level rule as commit, but a failure in getConnection or rollback is only
     * logged, so this method declares no exceptions.
     */
    public void rollback() {
      if (getDedicatedLevel() == 1) {
        SQLConnection connection = null;
        try {
          connection = (SQLConnection) getConnection();
          connection.getConnection().rollback();
        }
        catch (Throwable e) {
          log("Can't ROLLBACK", e);
        } finally {
          putConnection(connection);  
        }
        if (traceWrite) {
           log("Transaction ROLLBACK");
        }
      }
    }

    public boolean isTransaction() {
      return getDedicatedLevel() > 0;
    }
    
    public boolean isNoTransaction() {
      return getDedicatedLevel() == 0;
    }
    
	/**
	 * Runs sql through callableStatement with the usual single retry; tracing logs inValues under
	 * EXECUTE. The retry's failure is stored first and rethrown only after close has been called
	 * on the connection.
	 */
	public final Object[] executePL_SQL(String sql, Object[] inValues, Object[] inTypes) throws PalioException {
		SQLConnection connection = null;
		long start = traceExecute ? System.currentTimeMillis() : 0l;
		try {
			try {
				connection = (SQLConnection) getConnection();
				return callableStatement(connection.getConnection(), sql, inValues, inTypes);
			}
			catch (Throwable e) {
				connection = (SQLConnection) reconnect(connection, e);
				Throwable cause;
				try {
					return callableStatement(connection.getConnection(), sql, inValues, inTypes);
				}
				catch (Throwable ex) {
					cause = ex;
				}
				if (connection != null) {
					connection.close();
				}
				throw PalioException.putException(nameForLog, cause);
			}
		}
		finally {
			putConnection(connection);
			if (traceExecute) {
				log(sql, inValues, 0, 0, -1, System.currentTimeMillis() - start, "EXECUTE");
			}
		}
	}
    
    
	/** Metoda wykonuje funkcje SQL zwracajaca pierwszy parametr z tablicy odpowiedzi */	
	public final Object executeFunction(String functionName, Object[] params, String returnType) throws PalioException {
		// Wraps functionName in the JDBC escape {? = call name}, so slot 0 holds the return value.
		// params shift one place to the right and returnTypes has returnType at 0 and null
		// elsewhere, which keeps the other slots input only. For params [a, b] this gives
		// callParams [null, a, b] and returnTypes [returnType, null, null]. Since only the return
		// placeholder is added, functionName must carry its own argument placeholders, such as
		// f(?, ?).
		Object[] callParams;
		Object[] returnTypes;
		if (params != null) {
			callParams = new Object[ params.length + 1 ];
			returnTypes = new Object[ callParams.length ];	
			System.arraycopy(params, 0, callParams, 1, params.length);
		}
		else {
			callParams = new Object[ 1 ];
			returnTypes = new Object[ 1 ];	
		}
		returnTypes[ 0 ] = returnType;
		return executePL_SQL(
			new StringBuffer(functionName.length() + 12).append("{? = call ")
				.append(functionName)
				.append('}')
				.toString(),
			callParams,
			returnTypes
		)[ 0 ];
	}
	
	/** Metoda wykonuje procedure SQL (z parametrami) */	
	public final Object[] executeProcedure(String procedureName, Object[] params, Object[] returnTypes) throws PalioException {
		// Wraps procedureName in an anonymous begin … end; block and passes params and returnTypes
		// through unchanged; any ? placeholders must be written into procedureName.
		return executePL_SQL(
			new StringBuffer(procedureName.length() + 13).append("begin ")
				.append(procedureName)
				.append(";\tend;")
				.toString(),
			params,
			returnTypes
		);
	}

	/**
	 * Writes obj into column 1 of the first row of rs. A Clob column goes to writeClob with obj as
	 * a String, a Blob column goes to writeBlob with obj as bytes, and a plain byte array column
	 * is replaced through the updatable result set. A null obj writes nothing, but a row must
	 * still exist. Every failure, including a cast error when obj does not fit the column, is
	 * rethrown as PalioException.
	 */
	private void writeLob(ResultSet rs, Object obj) throws PalioException, SQLException {
		if (rs == null || !rs.next()) {
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Connector.NoLobSelected"));
		}
		try  {
			if (obj != null) {
				Object lob = rs.getObject(1);
				if (lob instanceof Clob) {
					writeClob((Clob) lob, (String) obj);
				}
				else if (lob instanceof Blob) { 
					writeBlob((Blob) lob, (byte[]) obj);
				}
				else if (lob instanceof byte[]) { //(LONGBLOB)
					rs.updateBytes(1, (byte[]) obj);
					rs.updateRow();
				}
				else {
					throw new PalioException(nameForLog + ' ' + Messages.getLabel("Connector.NoLobTypeSelected"));
				}
			}
		}
		catch (Throwable th) {
			throw PalioException.putException(nameForLog, th);
		}
	}

	/**
	 * Selects the LOB row with a forward-only updatable statement, which the updateRow path needs.
	 * params are bound with plain setObject, without the Date conversion or setNull used by
	 * prepareStatement. Unlike most operations there is no reconnect and retry. The result set and
	 * statement are closed in finally, and errors from closing them are ignored.
	 */
	public void writeLob(String sql, Object[] params, Object data) throws PalioException {
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		SQLConnection connection = null;
		long start = traceWrite ? System.currentTimeMillis() : 0l;
		try {
			connection = (SQLConnection) getConnection();
			if (params == null) {
				rs = (pstmt = connection.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)).executeQuery();
			}
			else {
				pstmt = connection.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				for (int i = 0; i < params.length; ++i) {
					pstmt.setObject(i+1, params[i]);
				}
				rs = pstmt.executeQuery();
			}
			writeLob(rs, data);
		}
		catch (SQLException e) {
			throw new PalioException(nameForLog, e);
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			}
			catch (SQLException ex) {
			}
			putConnection(connection);
			if (traceWrite) {
				log(sql, null, 0, 0, -1, System.currentTimeMillis() - start, "WRITE Lob");
			}
		}
	}

	public void writeLob(String sql, Object data) throws PalioException {
		writeLob(sql, null, data);
	}

	@Override
	public String info() {
		String info = super.info();
		StringBuffer sbuf = new StringBuffer(256).append(info).append(" | ");
		if (driver != null) { // else the connections come from the DriverManager
			sbuf.append(driver.getClass().getSimpleName()).append(' ')
			    .append(driver.getMajorVersion()).append('.')
			    .append(driver.getMinorVersion()).append(' ');
		}
		sbuf.append('(');
		if (connectorType == EXTENDED_CONNECTOR_TYPE){
			sbuf.append("extended)");
        }
        else if (connectorType == SIMPLE_CONNECTOR_TYPE) {
			sbuf.append("simple)");
		}
		else {
			sbuf.append("unknown)");
		}
		return sbuf.toString();
	}

  /**
   * Serializable result of the paged QueryResult read. columnNames and columnTypes have one entry
   * per column, data holds only the rows of the requested page, and allCount is the number of rows
   * in the whole query result.
   */
  public static class QueryResult implements Serializable {
  	static final long serialVersionUID = -3974043163948739326L;
	
	public String[] columnNames;
	public String[] columnTypes;
	public ArrayList<Object[]> data;
	public long allCount;
  }


}
