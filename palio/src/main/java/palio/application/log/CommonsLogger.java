package palio.application.log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import palio.application.util.CommonsLanguage;

/**
 * The application's loggers. The records of the loggers installed here are kept in a log history
 * (the last {@link #HISTORY_SIZE} ones), which the log frame shows and follows.
 */
public class CommonsLogger {

  public static final int HISTORY_SIZE = 100;

  /** Hears of the records added to the history. */
  public interface HistoryListener {
    void recordAdded(LogRecord record);
  }

  /**
   * Guarded by its own monitor, which also guards listeners.
   */
  private static final LinkedList<LogRecord> history = new LinkedList<LogRecord>();
  private static final List<HistoryListener> listeners = new ArrayList<HistoryListener>();

  private static final Handler historyHandler = new Handler() {
    public void publish(LogRecord record) {
      // Honours the handler's own level and filter.
      if (!isLoggable(record))
        return;
      HistoryListener[] all;
      synchronized (history) {
        history.addLast(record);
        // Keeps at most HISTORY_SIZE records; the 101st record drops the oldest.
        if (history.size() > HISTORY_SIZE)
          history.removeFirst();
        // Listeners are copied under the lock and called outside it, on the logging thread. A
        // listener that logs or adds a listener does not break the iteration.
        all = listeners.toArray(new HistoryListener[listeners.size()]);
      }
      for (HistoryListener listener : all)
        listener.recordAdded(record);
    }

    public void flush() {
    }

    public void close() {
    }
  };

  private static final Logger feedbackLogger = install(
      Logger.getLogger("palio.application.feedback", CommonsLanguage.BUNDLE));

  /** The logger of errors and messages reported to the user. */
  public static Logger getFeedbackLogger() {
    return feedbackLogger;
  }

  /** Keeps the records of the logger in the log history; returns the logger. */
  public static Logger install(Logger logger) {
    // Installing a logger twice does not add the handler twice, so no record is kept twice.
    for (Handler handler : logger.getHandlers())
      if (handler == historyHandler)
        return logger;
    logger.addHandler(historyHandler);
    return logger;
  }

  /** The records kept, oldest first. */
  public static List<LogRecord> getHistory() {
    synchronized (history) {
      return new ArrayList<LogRecord>(history);
    }
  }

  public static void addHistoryListener(HistoryListener listener) {
    synchronized (history) {
      listeners.add(listener);
    }
  }
}
