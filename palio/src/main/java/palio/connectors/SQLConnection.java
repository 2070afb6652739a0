/*
 * Wraps one JDBC connection and two statements as a pooled entry for SQLConnector. Dedicated use
 * turns autocommit off for a transaction; resetting rolls back an open transaction and restores
 * autocommit; closing rolls back when dedicated, then closes both statements and the connection,
 * ignoring each failure.
 */
package palio.connectors;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import palio.PalioException;

class SQLConnection extends PooledConnection {
	private Connection conn;
	private Statement stat;
	private Statement extStat;

	SQLConnection(SQLConnector parent, Connection conn, Statement stat, Statement extStat) {
		super(parent);
		init(conn, stat, extStat);
	}

	/**
	 * Also refills an existing entry, so the parent's init runs before the new handles are stored.
	 */
	void init(Connection conn, Statement stat, Statement extStat) {
		super.init();
		this.conn = conn;
		this.stat = stat;
		this.extStat = extStat;
	}

	protected void resetExtend() {
		try {
			// Autocommit off marks an unfinished transaction, which is rolled back so the next
			// user starts clean; any SQL error closes the entry instead.
			if (!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			close();
		}
	}

	Connection getConnection() {
		return conn;
	}

	Statement getStatement() {
		return stat;
	}

	/**
	 * True selects the second statement, extStat, otherwise the plain one.
	 */
	Statement getStatement(boolean extended) {
		return extended ? extStat : stat;
	}

	protected void setDedicated() throws PalioException {
		try {
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			throw PalioException.putException(e);
		}
	}

	protected void unsetDedicated() {
		try {
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			close();
		}
	}

	protected void closeExtend() {
		if (isDedicated()) {
			try {
				conn.rollback();
			} catch (Throwable ignored) {
			}
		}
		// Each resource is closed in its own try so one failure leaves none of the others open;
		// statements close before the connection.
		try {
			extStat.close();
		} catch (Throwable ignored) {
		}
		try {
			stat.close();
		} catch (Throwable ignored) {
		}
		try {
			conn.close();
		} catch (Throwable ignored) {
		}
	}
}
