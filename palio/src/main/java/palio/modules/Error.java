/*
 * Exposes the current Instance's last stored exception to scripts: clearing it, writing or logging
 * its stack trace, and reporting its message, SQL error code and class name, plus methods that
 * throw a new or the stored error. Every method reads the Instance returned by Instance.getCurrent
 * at call time, so results depend on which Instance is current. Most readers first unwrap an
 * InvocationTargetException so the reported error is the one thrown inside the reflective call,
 * not its wrapper.
 */
package palio.modules;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

public final class Error extends Module {

	private final static String VERSION = "1.0.3";

	static {
		// Runs once when the class is loaded, registering the module under "error" with the
		// STANDARD flag.
		ModuleManager.registerModule("error", Error.class, ModuleManager.STANDARD);
	}

	public Error(Instance instance) {
		super(instance);
	}
	
	public String getVersion() {
		return VERSION;
	}

    /**
     * After this the getters return null and the trace methods report that there is no last error.
     */
    public static void clear() {
    	Instance.getCurrent().setLastException(null);
    }

    public static void stackTrace() {
    	Throwable t = Instance.getCurrent().getLastException();
		if (t != null) {
			// The target exception carries the message of the error thrown inside the reflective
			// call.
			if (t instanceof InvocationTargetException) {
				t = ((InvocationTargetException)t).getTargetException();
			}
			Instance.getCurrent().writeError(Messages.getLabel("Error.LastError"), t.getMessage(), null, null, t);
        } else {
        	// With no stored error only the label is written.
        	Instance.getCurrent().writeError(Messages.getLabel("Error.NoLastError"), null);
        }
    }

	public static void logStackTrace() {
		Throwable t = Instance.getCurrent().getLastException();
		if (t != null) {
			if (t instanceof InvocationTargetException) {
				t = ((InvocationTargetException)t).getTargetException();
			}
			Logger.error(Messages.getLabel("Error.LastError") + t.getMessage(), t);
		} else {
			Logger.error(Messages.getLabel("Error.NoLastError"));
		}
	}

	/**
	 * Same as logStackTrace() but sends to the logger with the given name.
	 */
	public static void logStackTrace(String logger) {
		Throwable t = Instance.getCurrent().getLastException();
		if (t != null) {
			if (t instanceof InvocationTargetException) {
				t = ((InvocationTargetException)t).getTargetException();
			}
			Logger.getLogger(logger).error(Messages.getLabel("Error.LastError") + t.getMessage(), t);
		} else {
			Logger.getLogger(logger).error(Messages.getLabel("Error.NoLastError"));
		}
	}

    public static String getMessage() {
        Throwable t = Instance.getCurrent().getLastException();
        if (t != null) {
            if (t instanceof InvocationTargetException) {
                t = ((InvocationTargetException)t).getTargetException();
            }
            // Can be null when the exception has no message.
            return t.getMessage();
        }
        return null;
    }

    public static Long getCode() {
        Throwable t = Instance.getCurrent().getLastException();
        if (t != null) {
        	// The PalioException's wrapped exception is taken first, then an
        	// InvocationTargetException is unwrapped, so a PalioException around a SQLException
        	// with error code 942 yields 942; any other type, or a PalioException with no wrapped
        	// exception, yields null.
        	if (t instanceof PalioException) {
        		t = ((PalioException)t).getException();
        	}
        	if (t instanceof InvocationTargetException) {
                t = ((InvocationTargetException)t).getTargetException();
            }
            if (t instanceof SQLException) {
                return new Long(((SQLException)t).getErrorCode());
            }
        } 
        return null;
    }
    
    public static String getFullType() {
        Throwable t = Instance.getCurrent().getLastException();
        if (t == null) return null;
        // Unwraps in the opposite order to getCode, and a PalioException with no wrapped exception
        // is reported as itself.
        if (t instanceof InvocationTargetException) t = ((InvocationTargetException)t).getTargetException();
        if (t instanceof PalioException) {
            Throwable ex = ((PalioException)t).getException();
            if (ex != null) t = ex;
        }
        return t.getClass().getName();
    }

    public static String getType() {
        String type = getFullType();
        if (type == null) return null;
        // Drops the package: "java.sql.SQLException" gives "SQLException"; a name with no dot, or
        // one starting with a dot, is returned whole.
        int idx = type.lastIndexOf('.');
        return idx > 0 ? type.substring(idx + 1) : type;
    }

    public static void throwError(String msg) throws PalioException {
        throw new PalioException(msg);
    }

    public static void throwError() throws PalioException {
        throw new PalioException();
    }
    
    public static void throwLastError() throws Throwable {
    	Throwable t = Instance.getCurrent().getLastException();
    	// Rethrows the stored throwable unchanged, without unwrapping; with no stored error the
    	// call does nothing.
    	if (t != null) throw t;
    }
}
