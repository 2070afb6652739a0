package palio.connectors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.Messages;
import palio.PalioException;
import palio.config.PalioConfig;

public class TCPConnector extends PooledConnector {

	protected final String host;
	protected final int	   port;
	/**
	 * Milliseconds; -1 means the wait for the first byte has no limit and no socket read timeout
	 * is set.
	 */
	protected int 		   timeout = -1;
	protected String 	   charset;
	
	protected static boolean acceptsURL(String url) throws PalioException {
		return url.startsWith("tcp://");
	}
	
	public TCPConnector (String url, Properties para) {
		super(url, para);
		
		String[] data = url.split("[:/]");
		
		this.host = data[3];
		this.port = Integer.parseInt(data[4]);
		String to = para.getProperty("timeout");
		// The property is in seconds, so "5" becomes 5000 ms.
		if (to != null) this.timeout = Integer.parseInt(to) * 1000;
		this.charset = para.getProperty("charset");
		if (this.charset == null) this.charset = PalioConfig.getCharset();
		// All tracing in this class checks traceWrite alone, so any of the three trace flags turns
		// it on.
		this.traceWrite = this.traceRead || this.traceWrite || this.traceExecute;
	}
	
	protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
		try {
			// The connection passed in is not reused; each call opens a new socket.
			return new TCPConnection(this, new Socket(this.host, this.port));
		} catch (Throwable e) {
			throw new PalioException(this.nameForLog + ' ' + Messages.getLabel("Error.NoConnection") + ' ' + this.host + ':' + this.port, e);
		}	
	}

	/**
	 * Throws IOException when the socket reports it is not connected.
	 */
	void refreshConnection(PooledConnection connection) throws IOException {
		if (! ((TCPConnection)connection).getSocket().isConnected()) throw new IOException("Not connected");
	}

	private byte[] read (TCPConnection conn) throws IOException {
		InputStream is = conn.getInputStream();
		// holds byte[] chunks and single Integer bytes in arrival order
		LinkedList data = new LinkedList();
		int len = 0;
		int ava;
		// Polls every 500 ms until bytes are available. With timeout 5000 the check fails at
		// waited 5000, after ten sleeps; with 0 it fails at once if nothing is waiting; with -1 it
		// never fails. An interrupt only cuts a sleep short.
		for (int waited = 0; is.available() == 0; waited += 500) {
			if (this.timeout >= 0 && waited >= this.timeout) throw new SocketTimeoutException("No answer in " + this.timeout + " ms");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
		// The socket timeout makes the blocking single-byte read below end after this many ms of
		// silence; when timeout is not positive it is not set here, so that read ends only with
		// data or end of stream.
		if (this.timeout > 0) conn.getSocket().setSoTimeout(this.timeout);
		while (true) {
			// Takes everything already buffered in one read and counts the bytes that read
			// reports.
			if ((ava = is.available() ) > 0) {
				byte[] buf = new byte[ava];
				len += is.read(buf);
				data.add(buf);
			} else {
				// Nothing buffered: block for one more byte, which either continues the answer or
				// ends it by timeout or end of stream.
				int b;
				try {
					b = is.read();
				} catch (SocketTimeoutException e) { break; } // the peer keeps the connection: nothing more in the timeout ends the answer
				if (b == -1) { conn.close(); break; } // the peer ended the connection
				data.add(new Integer(b));
				len++;
			}
		}
		// Joins chunks and single bytes in arrival order; a 3-byte chunk, one single byte and a
		// 2-byte chunk give len 6 and fill offsets 0-2, 3 and 4-5.
		byte[] ret = new byte[len];
		int off = 0;
		for (Iterator i = data.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof byte[]) {
				byte[] buf = (byte[])o;
				System.arraycopy(buf, 0, ret, off, buf.length);
				off += buf.length;
			} else {
				ret[off++] = ((Integer)o).byteValue();
			}
		}
		return ret;
	}
	
	private void write(TCPConnection conn, byte[] data) throws IOException {
		OutputStream os = conn.getOutputStream();
		os.write(data);
		// Flushing makes the request leave before read(conn) starts waiting for the answer.
		os.flush();
	}
	
	private void write(byte[] data, String logData) throws PalioException {
		// Timing is taken only when tracing; the elapsed time is logged with the WRITE tag.
		long time = this.traceWrite ? System.currentTimeMillis() : 0;
		TCPConnection conn = (TCPConnection)getConnection();
		try {
			write(conn, data);
		} catch (IOException e) {
			log("Making reconnect", e);
			// One reconnect and one retry; a second IOException closes the connection and becomes
			// a PalioException.
			conn = (TCPConnection)reconnect(conn, e);
			try {
				write(conn, data);
			} catch (IOException e1) {
				if (conn != null) conn.close();
				throw new PalioException(this.nameForLog, e1);
			}
		} finally {
			// Runs on success and on failure, so the borrowed connection is always handed back
			// through putConnection.
			putConnection(conn);
			if (this.traceWrite) log(logData, null, 0, 0, -1, System.currentTimeMillis() - time, "WRITE");
		}
	}
	
	private byte[] read(byte[] data, String logData) throws PalioException {
		long time = this.traceWrite ? System.currentTimeMillis() : 0;
		TCPConnection conn = (TCPConnection)getConnection();
		try {
			// Request and answer use the same connection; a retry repeats both steps.
			write(conn, data);
			return read(conn);
		} catch (IOException e) {
			log("Making reconnect", e);
			conn = (TCPConnection)reconnect(conn, e);
			try {
				write(conn, data);
				return read(conn);
			} catch (IOException e1) {
				if (conn != null) conn.close();
				throw new PalioException(this.nameForLog, e1);
			}
		} finally {
			putConnection(conn);
			if (this.traceWrite) log(logData, null, 0, 0, -1, System.currentTimeMillis() - time, null);
		}
	}

	public void write(byte[] data) throws PalioException, UnsupportedEncodingException {
		// The bytes are decoded for the trace log only when tracing is on.
		write(data, this.traceWrite ? new String(data, this.charset) : null);
	}
	
	public void write(String data) throws PalioException, UnsupportedEncodingException {
		write(data.getBytes(this.charset), data);
	}
	
	public byte[] read(byte[] data) throws PalioException, UnsupportedEncodingException {
		return read(data, this.traceWrite ? new String(data, this.charset) : null);
	}
	
	public String read(String data) throws PalioException, UnsupportedEncodingException {
		// The answer is decoded with the same charset used to encode the request.
		return new String(read(data.getBytes(this.charset), data), this.charset);
	}
}
