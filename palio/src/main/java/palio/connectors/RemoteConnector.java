/*
 * Forwards connector calls as named requests to a remote Palio instance over pooled network
 * connections held by a ClientManager. The constructor parses host, port and instance name from
 * the URL, reads credentials and an optional timeout, and points the manager at that address.
 * newConnection opens and authorizes each connection before wrapping it as a NetobjectsConnection
 * for the pool. sendRequest takes a pooled connection, sends the request, retries once through
 * reconnect on an I/O failure and hands the connection back to the pool in every case.
 */
package palio.connectors;

import java.io.IOException;
import java.util.Properties;

import palio.PalioException;

import torn.netobjects.ClientManager;
import torn.netobjects.Connection;
import torn.netobjects.Logger;
import torn.netobjects.Request;
import torn.netobjects.Response;

/**
 * Connector nawią"ący po³±czenie za pod"ączeniu zdalnego serwera palio. Wywo"ywanie metod polega na przekazywaniu
 * zapytania do wykonania do zdalnego serwera Palio.
 */
public class RemoteConnector extends PooledConnector {

	/**
	 * Host serwera zdalnego
	 */
	protected String host = null;

	/**
	 * Nazwa instancji zdalnej serwera
	 */
	protected String remoteInstance = null;

	/**
	 * Port, na którym nas"uchuje zdalna instancja
	 */
	protected int port = -1;

	/**
	 * Both come from the "user" and "password" properties and may be null; a null login skips
	 * authorization.
	 */
	protected final String login;
	protected final String password;

	/**
	 * Obiekt ClientManager b"êd±cy poolem po"±czeñ z serwerem
	 */
	protected final ClientManager manager = new ClientManager(new Logger() {
		// Routes the manager's messages into the Palio log under this connector's instance, with a
		// prefix.
		public void log(Throwable th) {
			palio.Logger.error(instance, "RemoteConnector: " + th.getMessage(), th);
		}

		public void log(String text) {
			palio.Logger.info(instance, "RemoteConnector: " + text);
		}
	});

	public RemoteConnector(String url, java.util.Properties props) {
		super(url, props);
		parseURL(url);
		login = props.getProperty("user");
		password = props.getProperty("password");

		// The value is taken as seconds and multiplied by 1000, e.g. "30" sets a socket timeout of
		// 30000.
		String timeout = props.getProperty("timeout");
		if (timeout != null) {
			manager.setSocketTimeout(Integer.parseInt(timeout) * 1000);
		}

		manager.setConnectionType(0);
		manager.setAddress(host, port);
	}

	/**
	 * An authorization failure closes the fresh connection before rethrowing, so it never reaches
	 * the pool; a given old wrapper is re-initialized with the new connection instead of
	 * allocating another.
	 */
	protected PooledConnection newConnection(final PooledConnection oldPc) throws PalioException {
		try {
			torn.netobjects.Connection conn = manager.createConnection();
			try {
				authorizeConnection(conn);
			} catch (PalioException e) {
				conn.close();
				throw e;
			}
			if (oldPc != null) {
				((NetobjectsConnection) oldPc).init(this, conn);
				return oldPc;
			} else {
				return new NetobjectsConnection(this, conn);
			}
		} catch (IOException e) {
			throw new PalioException(nameForLog, e);
		}
	}

	void refreshConnection(PooledConnection pc) throws PalioException, IOException {
		torn.netobjects.Connection conn = ((NetobjectsConnection) pc).getConnection();
		// Asks the server to refresh this connector by name; any result other than the string "OK"
		// is an error.
		Request req = new Request(null, "refresh", null, null, name);
		Response res = (Response) conn.sendObject(req);
		if (!res.getResult().equals("OK")) {
			throw new PalioException(nameForLog + ' ' + "Answer wasn't OK");
		}
	}

	protected static boolean acceptsURL(String url) {
		return url.startsWith("remote://");
	}

	protected void parseURL(String url) {
		String[] strings = url.split("[:/]");
		host = strings[3];
		port = Integer.parseInt(strings[4]);
		remoteInstance = strings[5];
	}

	protected void authorizeConnection(torn.netobjects.Connection conn) throws PalioException {
		if (login == null) {
			return;
		}
		// Time is measured only when traceRead is on and is logged in finally, so failed logins
		// are timed too.
		long start = 0;
		if (traceRead) {
			start = System.currentTimeMillis();
		}
		try {
			// The login request is addressed to remoteInstance plus ":PalioConnector"; an
			// unsuccessful response is reported as an authorization failure.
			if (!((Response) conn.sendObject(new Request(null, "login",
					new String[]{login, password}, null, remoteInstance + ":" + "PalioConnector"))).wasSuccessful()) {
				throw new PalioException(nameForLog + ' ' + "Authorization failed");
			}
		} catch (IOException e) {
			log("Authorization Error", e);
			throw new PalioException(nameForLog, e);
		} finally {
			if (traceRead) {
				log("AUTORIZATION", null, 0, 0, -1, System.currentTimeMillis() - start, null);
			}
		}
	}

	/**
	 * wysy"a rz±danie pod za-o¿onym po"±czeniem
	 */
	private Object sendInternalRequest(torn.netobjects.Connection connect, String method, Object[] params) throws PalioException, IOException {
		// Requests are addressed by this connector's name; a failed response carries the remote
		// Throwable as its result, which is rethrown wrapped.
		Response response = (Response) connect.sendObject(new Request(null, method, params, null, name));

		Object result = response.getResult();
		if (response.wasSuccessful()) {
			return result;
		} else {
			throw PalioException.putException(nameForLog, (Throwable) result);
		}
	}

	protected Object sendRequest(String method, Object[] params) throws PalioException {
		NetobjectsConnection connection = null;
		long start = 0;
		if (traceRead) {
			start = System.currentTimeMillis();
		}
		try {
			connection = (NetobjectsConnection) getConnection();
			return sendInternalRequest(connection.getConnection(), method, params);
		} catch (IOException e) {
			// Only one retry: reconnect replaces the broken connection and the same request is
			// resent; a second I/O failure closes the connection and is wrapped as PalioException.
			log("Making reconnect", e);
			try {
				connection = (NetobjectsConnection) reconnect(connection, e);
				return sendInternalRequest(connection.getConnection(), method, params);
			} catch (IOException ee) {
				if (connection != null) {
					connection.close();
				}
				throw new PalioException(nameForLog, ee);
			}
		} finally {
			// Returns the connection to the pool on success and failure alike, then logs the
			// elapsed time when tracing.
			putConnection(connection);
			if (traceRead) {
				log(method, params, 0, 0, -1, System.currentTimeMillis() - start, null);
			}
		}

	}

	/**
	 * The method name, target name and arguments travel as the three parameters of one "invoke"
	 * request.
	 */
	public Object invoke(String methodName, String name, Object[] params) throws PalioException {
		return sendRequest("invoke", new Object[]{methodName, name, params});
	}

}
