// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.event;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

/**
 * Installs an event queue that hands whatever is thrown out of event dispatching to hooks: an
 * Exception to the unhandled-exception hook, an Error to the error hook (or to the unhandled-exception
 * hook when there is no error hook). With no hook the throwable goes on as usual.
 */
public class HookedEventManager {

    private static volatile ExceptionHook unhandledExceptionHook;
    private static volatile ExceptionHook errorHook;
    private static boolean installed;

    public static synchronized void install() {
        if (installed)
            return;
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new HookedEventQueue());
        installed = true;
    }

    public static void setUnhandledExceptionHook(ExceptionHook hook) {
        unhandledExceptionHook = hook;
    }

    public static void setErrorHook(ExceptionHook hook) {
        errorHook = hook;
    }

    private static final class HookedEventQueue extends EventQueue {

        protected void dispatchEvent(AWTEvent event) {
            try {
                super.dispatchEvent(event);
            } catch (ThreadDeath death) {
                throw death;
            } catch (Throwable t) {
                ExceptionHook hook = t instanceof Error && errorHook != null ? errorHook : unhandledExceptionHook;
                if (hook == null) {
                    if (t instanceof Error)
                        throw (Error) t;
                    throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                }
                try {
                    hook.unhandledException(t);
                } catch (Throwable failure) {
                    failure.printStackTrace();
                    t.printStackTrace();
                }
            }
        }
    }
}
