/*
 * Declares the database operations shared by Palio connectors regardless of driver: reads
 * returning rows as a LinkedList or taking a PalioCode statement, single-row reads, writes,
 * procedure and function calls, transaction control, LOB writes and sequence values. getType
 * reports which backend an implementation talks to, using the constants declared here. QueryReader
 * is the callback type taken by fastRead, receiving rows as object arrays.
 */
package palio.connectors;

import java.util.LinkedList;

import palio.PalioException;
import palio.compiler.PalioCode;

/**
 * Interfejs, który wspó"dziela doszczêtnie wszystkie metody dla po"±czenia z baz± bez wzglêdu na posiadanego DRIVERA.
 */
public interface SQLConnectable {

	/**
	 * Backend codes returned by getType; PostgreSQLConnector reports POSTGRESQL.
	 */
	public static final int PALIO = -1;
	public static final int GENERIC = 0;

	public static final int ORACLE = 1;
	public static final int POSTGRESQL = 3;
	public static final int MSSQL = 4;
	public static final int HSQL = 5;
	public static final int HIBERNATE = 6;
	public static final int DB2 = 7;
	/*
	 * Metoda odczytuj±ca dane z BD.
	 */

	public LinkedList read(String aquery) throws PalioException;

	public LinkedList read(String aquery, Object[] aparam) throws PalioException;

	public LinkedList read(String aquery, Object[] aparam, Object[] outTypes) throws PalioException;

	/**
	 * Paged variants add an offset, a limit and a countParam string to the plain query and
	 * parameter forms.
	 */
	public LinkedList read(String aquery, Long offset, Integer limit, String countParam) throws PalioException;

	public LinkedList read(String aquery, Object[] aparam, Long offset, Integer limit, String countParam) throws PalioException;

	public LinkedList read(String aquery, Object[] aparam, Object[] outTypes, Long offset, Integer limit, String countParam) throws PalioException;

	/**
	 * These overloads return nothing; they take a name and a compiled PalioCode statement instead
	 * of returning a list.
	 */
	public void read(String name, String aquery, PalioCode statement) throws PalioException;

	public void read(String name, String aquery, Object[] param, PalioCode statement) throws PalioException;

	public void read(String name, String aquery, Object[] aparam, Object[] outTypes, PalioCode statement) throws PalioException;

	public void read(String name, String aquery, Long offset, Integer limit, PalioCode statement) throws PalioException;

	public void read(String name, String aquery, Object[] aparam, Long offset, Integer limit, PalioCode statement) throws PalioException;

	public int fastRead(QueryReader reader, String aquery) throws PalioException;

	/**
	 * Single-row reads return one row's columns as an array; PostgreSQLConnector.getSequence takes
	 * element 0 of it.
	 */
	public Object[] readLine(String aquery) throws PalioException;

	public Object[] readLine(String aquery, Object[] aparam) throws PalioException;

	public Object[] readLine(String aquery, Object[] aparam, Object[] outTypes) throws PalioException;

	/*
	 * Metoda zapisuj±ca dane do BD
	 */
	public Integer write(String aquery) throws PalioException;

	public Integer write(String aquery, Object[] aparam) throws PalioException;

	/**
	 * The batch form takes several statements in one array and returns an Integer array instead of
	 * a single Integer.
	 */
	public Integer[] write(Object[] statement) throws PalioException;

	public Object[] executePL_SQL(String aquery, Object[] vals, Object[] types) throws PalioException;

	public Object executeFunction(String functionName, Object[] params, String returnType) throws PalioException;

	public Object[] executeProcedure(String procedureName, Object[] params, Object[] outs) throws PalioException;

	public void transactionStart() throws PalioException;

	public void transactionStop() throws PalioException;

	public boolean isTransaction();

	public boolean isNoTransaction();

	public void commit() throws PalioException;

	public void rollback() throws PalioException;

	public void writeLob(String query, Object value) throws PalioException;

	public void writeLob(String query, Object[] columns, Object value) throws PalioException;

	public abstract Long getSequence(String name) throws PalioException;

	public int getType();

	/**
	 * Subclasses implement read, which takes one row as an object array and may throw
	 * PalioException.
	 */
	abstract public static class QueryReader {

		public abstract void read(Object[] row)
				throws PalioException;
	}
}
