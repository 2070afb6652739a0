package solvitix.util;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.SwingUtilities;

import palio.application.log.CommonsLogger;
import palio.application.util.Messages;

/**
 * The loggers of SolviTix. Their messages are keys of the SolviTix texts (or plain texts); their
 * records go to the log history, and severe ones are shown to the user.
 */
public class DesignerLogger {

    /** Held here, as the LogManager holds loggers weakly: a collected one would come back without handlers. */
    private static final Set<Logger> installed = new HashSet<Logger>();

    private static final Handler userHandler = new Handler() {
        {
            // Only SEVERE records reach the user; lower levels go to the log history alone.
            setLevel(Level.SEVERE);
            setFormatter(new SimpleFormatter());
        }

        public void publish(final LogRecord record) {
            if (!isLoggable(record))
                return;
            // Formatted on the publishing thread, using the logger's bundle, so the Runnable only
            // shows a finished string.
            final String message = getFormatter().formatMessage(record);
            Runnable show = new Runnable() {
                public void run() {
                    if (record.getThrown() != null)
                        Messages.showErrorMessage(message, record.getThrown());
                    else
                        Messages.showErrorMessage(message);
                }
            };
            // The dialog must run on the event dispatch thread. When already on it, it shows
            // before publish returns.
            if (SwingUtilities.isEventDispatchThread())
                show.run();
            else
                SwingUtilities.invokeLater(show);
        }

        public void flush() {
        }

        public void close() {
        }
    };

    /**
     * Synchronized so that the check in the set and the handler install happen once per logger,
     * even from several threads.
     */
    public static synchronized Logger getLogger(String name) {
        Logger logger = Logger.getLogger(name, Language.BUNDLE);
        // Set.add is false for a logger met before, so handlers are never added twice.
        if (installed.add(logger)) {
            CommonsLogger.install(logger);
            logger.addHandler(userHandler);
        }
        return logger;
    }
}
