/*
 * Holds one TCP socket for the connection pool, with buffered streams over it for the connector
 * package, and closes all three when the pool closes the connection.
 */
package palio.connectors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import palio.PalioException;

/**
 * Klasa niesie informację o połączeniu TCP.
 */
public class TCPConnection extends PooledConnection {

	//
	// zmienne IO
	//

	protected Socket connection;
	protected InputStream in;
	protected OutputStream out;


	//
	// cykl życia połączeń TCP.
	//

	TCPConnection(TCPConnector connector, Socket connection) throws IOException {
		super(connector);
		init(connection);
	}

	void init(Socket connection) throws IOException {
		super.init();
		this.connection = connection;
		// Bytes written through out stay in its buffer until flushed or closed.
		this.in = new BufferedInputStream(this.connection.getInputStream());
		this.out = new BufferedOutputStream(this.connection.getOutputStream());
	}

	InputStream getInputStream() {
		return this.in;
	}

	OutputStream getOutputStream() {
		return this.out;
	}

	Socket getSocket() {
		return this.connection;
	}

	protected void resetExtend() {}	

	protected void closeExtend() {
		// Output is closed first so its buffered bytes are flushed before the socket goes; each
		// close has its own try so one failure does not skip the rest.
		try {this.out.close();} catch(Throwable t) {}
		try {this.in.close();} catch(Throwable t) {}
		try {this.connection.close();} catch(Throwable t) {}
	}

	/**
	 * TCP connections keep no extra state for dedicated use, so both hooks are empty.
	 */
	protected void setDedicated() throws PalioException {}

	protected void unsetDedicated() {}

}
