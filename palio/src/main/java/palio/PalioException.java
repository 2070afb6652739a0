package palio;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Palio Exception
 * <p>code==DEDICATED_RECONNECT - should retry DB connection and transaction
 */
public class PalioException extends Exception {
	static final long serialVersionUID = 6652050254724587414L;
	/**
	 * Specifies that transaction should be repeated,
	 * but database connection should be reopened first
	 */
	public static final int DEDICATED_RECONNECT = 1;

	/**
	 * Creates and returns <code>PalioException</code> based on old one
	 * @param e exception to be put
	 * @return <code>PalioException</code> with null core and given exception as
	 * cause or argument exception if it is of type <code>PalioException</code>
	 */
	public static PalioException putException(Throwable e) {
		// An existing PalioException is returned unchanged, so no second wrapper is built around
		// it.
		if (e instanceof PalioException)
			return (PalioException) e;
		else
			return new PalioException(null, e);
	}

	/**
	 * Creates and returns <code>PalioException</code> based on old one
	 * @param e exception to be put
	 * @param core core of new <code>PalioException</code>
	 * @return <code>PalioException</code> with given core and given exception as
	 * cause or argument exception if it is of type <code>PalioException</code>
	 */
	public static PalioException putException(String core, Throwable e) {
		// An existing PalioException is returned as it is, and the given core is dropped, so its
		// message stays the same.
		if (e instanceof PalioException)
			return (PalioException) e;
		else
			return new PalioException(core, e);
	}

	public PalioException() {
	}

	public PalioException(Throwable cause) {
		this(null, cause);
	}

	public PalioException(Exception cause) {
		this(null, cause);
	}

	public PalioException(String core) {
		this.core = core;
	}

	public PalioException(String core, Throwable cause) {
		super(cause);
		this.core = core;
	}

	public PalioException(String core, Object extension) {
		this.core = core;
		this.extension = extension;
	}

	/**
	 * The code stays 0 unless a constructor that takes one sets it; DEDICATED_RECONNECT is 1.
	 */
	public PalioException(int code) {
		this.code = code;
	}

	public PalioException(int code, String core) {
		this.code = code;
		this.core = core;
	}

	public PalioException(int code, Throwable cause) {
		super(cause);
		this.code = code;
		this.core = null;
		this.extension = null;
	}

	public PalioException(int code, String core, Throwable cause) {
		super(cause);
		this.code = code;
		this.core = core;
	}

	/**
	 * Palio Exception code
	 */
	private int code;

	/**
	 * Palio Exception core
	 */
	private String core;

	/**
	 * Palio Exception extension
	 */
	private Object extension;

	/**
	 * Returns code of this <code>PalioException</code>
	 * @return code of this exception
	 */
	public final int getCode() {
		return code;
	}

	/**
	 * Returns core of this <code>PalioException</code>
	 * @return core of this <code>PalioException</code>
	 */
	public final String getCore() {
		return core;
	}

	/**
	 * Returns extension of this <code>PalioException</code>
	 * @return extension of this <code>PalioException</code>
	 */
	public final Object getExtension() {
		return extension;
	}

	/**
	 * Returns exception which caused this one to be thrown
	 * @return exception which caused this one to be thrown
	 */
	public final Throwable getException() {
		return super.getCause();
	}

	/**
	 * Returns message which explains this exception
	 * @return message which explains this exception
	 */
	public final String getMessage() {
		// The 11 is extra room for the separators and an SQL error code. Capacity is only a hint:
		// a longer message still builds in full and is only logged. Example: core "Err", no
		// extension, a cause whose toString is 10 chars and SQL error code 42 give dl 24 and the
		// 21-char text "Err | 42 : " plus the cause.
		int dl = 11;
		String ds = null;
		String es = null;

		// count resulting message length
		if (core != null)
			dl += core.length();
		if (extension != null) {
			ds = extension.toString();
			dl += ds.length();
		}
		Throwable ec = getCause();
		if (ec != null) {
			es = ec.toString();
			dl += es.length();
		}

		StringBuilder s = new StringBuilder(dl);
		if (core != null)
			s.append(core);
		if (extension != null)
			s.append(' ').append(ds);
		if (ec != null) {
			s.append(" | ");
			// SQL causes also show their vendor error code, which the cause's own text may not
			// carry.
			if (ec instanceof SQLException) {
				s.append(((SQLException) ec).getErrorCode()).append(" : ");
			}
			s.append(es);
		}


		if (s.length() > dl) {
			// Ooops, capacity exceded
			Logger.fatal("PalioException log count: " + s.length() + ", reserved: " + dl);
		}

		return s.toString();
	}

	/**
	 * Sets new mesage (and message extension) for this exception
	 * @param core message to be set
	 * @param extension message extension to be set
	 * @return this exception
	 */
	public final PalioException setMessage(String core, Object extension) {
		this.core = core;
		this.extension = extension;
		return this;
	}

	/**
	 * Sets new mesage for this exception
	 * @param core message to be set
	 * @return this exception
	 */
	public final PalioException setMessage(String core) {
		// The old extension is cleared so that it does not show up after the new core.
		this.core = core;
		this.extension = null;
		return this;
	}

	/**
	 * Returns message which explains this exception
	 * @return message which explains this exception
	 */
	public final String getLocalizedMessage() {
		return getMessage();
	}

	/**
	 * Returns stack trace of cause throwable, or own stack trace if none of cause throwable
	 * @return stack trace of cause throwable, or own stack trace if none of cause throwable
	 */
	public final StackTraceElement[] getStackTrace() {
		// When there is a cause, its frames are returned in place of this exception's own frames.
		return getCause() != null? getCause().getStackTrace() : super.getStackTrace();
	}

	/**
	 * Prints this throwable and its backtrace to the specified print stream   
	 * @param s PrintStream to use for output
	 */
	public void printStackTrace(PrintStream s) {
		// Locking on the stream keeps concurrent traces from mixing; with a cause, only the
		// message and the cause's trace are printed.
		synchronized (s) {
			if (getCause() != null) {
				s.println(getMessage());
				getCause().printStackTrace(s);
			} else {
				super.printStackTrace(s);
			}
		}
	}

	/**
	 * Prints this throwable and its backtrace to the specified print writer   
	 * @param s PrintWriter to use for output
	 */
	public void printStackTrace(PrintWriter s) {
		synchronized (s) {
			if (getCause() != null) {
				s.println(getMessage());
				getCause().printStackTrace(s);
			} else {
				super.printStackTrace(s);
			}
		}
	}

	/**
	 * Sets the stack trace elements that will be returned by getStackTrace() and printed by printStackTrace()
	 * @param stackTrace StackTraceElements to be set to this throwable
	 * @see Throwable#setStackTrace(StackTraceElement[])
	 */
	public void setStackTrace(StackTraceElement[] stackTrace) {
		super.setStackTrace(stackTrace);
	}

	/**
	 * Returns message which explains this exception
	 * @return message which explains this exception
	 */
	public final String toString() {
		// Unlike the Throwable default, no class name is added, so the text is just the message.
		return getMessage();
	}

}
