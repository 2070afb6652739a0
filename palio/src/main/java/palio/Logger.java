package palio;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContext;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

/**
 * Logging of the server (log4j 1.x).
 * <br>Server messages go to <code>jpalio.log</code>, messages of an instance to
 * <code>&lt;instance&gt;.log</code> and loggers configured by <code>&lt;logger&gt;</code>
 * to their own files; all files are in the logs directory (config.xml <code>&lt;logs&gt;</code>).
 */
public final class Logger
{
  private static final String ROOT = "palio";
  private static final String DEFAULT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5p [%t] %m%n";

  private static ServletContext context;
  private static File logsDirectory;
  private static String defaultPattern = DEFAULT_PATTERN;
  private static Level defaultLevel = Level.INFO;

  // loggers with an own file appender: log4j name -> file name (without the directory)
  private static final Map<String, String> configured = new HashMap<String, String>();

  public static synchronized void setContext(ServletContext ctx)
  {
    context = ctx;
  }

  public static synchronized File getLogsDirectory()
  {
    // The directory is fixed on first use. A call before setContext picks the temporary directory
    // and keeps it until setLogsDirectory.
    if (logsDirectory == null)
    {
      // getRealPath returns null when the application is not expanded on disk, which leads to the
      // temporary directory fallback.
      String webInf = context != null ? context.getRealPath("/WEB-INF") : null;
      logsDirectory = webInf != null ? new File(webInf, "logs")
                                     : new File(System.getProperty("java.io.tmpdir"), "jpalio-logs");
    }
    return logsDirectory;
  }

  public static synchronized void setLogsDirectory(File dir)
  {
    logsDirectory = dir;
    reconfigure();
  }

  public static synchronized void setDefaultPattern(String pattern)
  {
    defaultPattern = pattern;
    reconfigure();
  }

  public static synchronized void setDefaultLevel(String level)
  {
    // An unknown level name falls back to INFO.
    defaultLevel = Level.toLevel(level, Level.INFO);
    reconfigure();
  }

  /**
   * Routes the java.util.logging loggers of the server (designer services) to the server log.
   */
  public static synchronized void startExternalLoggers()
  {
    java.util.logging.Logger designer = getDesignerLogger();
    // Repeated calls must not add a second handler, or every designer record would be written
    // twice.
    for (Handler h : designer.getHandlers())
      if (h instanceof Log4jHandler)
        return;
    designer.addHandler(new Log4jHandler(org.apache.log4j.Logger.getLogger(ROOT + ".designer")));
    // Without this, records also go to the handlers of the java.util.logging root logger.
    designer.setUseParentHandlers(false);
  }

  /**
   * Appends the memory and thread figures of the JVM.
   */
  public static void getRuntimeInfo(StringBuffer buffer)
  {
    Runtime rt = Runtime.getRuntime();
    // Whole kilobytes, truncated. "used" is measured against the heap currently reserved, not
    // against the maximum.
    long total = rt.totalMemory() / 1024;
    long free = rt.freeMemory() / 1024;
    buffer.append("memory used: ").append(total - free).append(" KB, free: ").append(free)
          .append(" KB, total: ").append(total).append(" KB, max: ").append(rt.maxMemory() / 1024)
          .append(" KB, threads: ").append(Thread.activeCount());
  }

  /**
   * Creates a logger of an instance with its own file <code>&lt;instance&gt;.&lt;name&gt;.log</code>
   * @param dir directory of the file or null for the logs directory
   * @param pattern log4j pattern or null for the default one
   * @param level level name or null for the default level
   */
  public static synchronized org.apache.log4j.Logger createLogger(String instanceName, String loggerName,
                                                                  String dir, String pattern, String level)
  {
    org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ROOT + "." + instanceName + "." + loggerName);
    File file = new File(dir != null ? new File(dir) : getLogsDirectory(), instanceName + "." + loggerName + ".log");
    // A repeated call with the same names replaces the appender instead of adding one. These
    // loggers are not recorded in the map, so reconfigure leaves them as they are.
    logger.removeAllAppenders();
    logger.addAppender(createAppender(file, pattern != null ? pattern : defaultPattern));
    logger.setLevel(level != null ? Level.toLevel(level, defaultLevel) : defaultLevel);
    logger.setAdditivity(false);
    return logger;
  }

  /**
   * Logger of the instance: the one configured under that name, or a child of the instance log
   */
  public static org.apache.log4j.Logger getLogger(Instance instance, String name)
  {
    org.apache.log4j.Logger logger = instance.getLogger(name);
    if (logger != null)
      return logger;
    // Configures the parent "palio.<instance>" first. The unconfigured child has no appender of
    // its own and reaches <instance>.log only through additivity, taking its level from that
    // parent.
    getPalioLogger(instance);
    return org.apache.log4j.Logger.getLogger(ROOT + "." + instance.getName() + "." + name);
  }

  /**
   * Logger of the current instance configured under that name, or a child of the server log
   */
  public static org.apache.log4j.Logger getLogger(String name)
  {
    Current current = Instance.getCurrent();
    if (current != null)
      return getLogger(current.getInstance(), name);
    // Same for the server log, so that "palio.<name>" writes into jpalio.log.
    root();
    return org.apache.log4j.Logger.getLogger(ROOT + "." + name);
  }

  /**
   * Log of the instance (file <code>&lt;instance&gt;.log</code>)
   */
  public static org.apache.log4j.Logger getPalioLogger(Instance instance)
  {
    return configured(ROOT + "." + instance.getName(), instance.getName() + ".log");
  }

  public static java.util.logging.Logger getDesignerLogger()
  {
    return java.util.logging.Logger.getLogger("palio.designer");
  }

  public static void debug(String message) { root().debug(message); }
  public static void debug(Instance instance, String message, Throwable t) { getPalioLogger(instance).debug(message, t); }
  public static void info(String message) { root().info(message); }
  public static void info(Instance instance, String message) { getPalioLogger(instance).info(message); }
  public static void warn(String message) { root().warn(message); }
  public static void warn(Instance instance, String message) { getPalioLogger(instance).warn(message); }
  public static void error(String message) { root().error(message); }
  public static void error(String message, Throwable t) { root().error(message, t); }
  public static void error(Instance instance, String message, Throwable t) { getPalioLogger(instance).error(message, t); }
  public static void fatal(String message) { root().fatal(message); }
  public static void fatal(String message, Throwable t) { root().fatal(message, t); }
  public static void fatal(Instance instance, String message) { getPalioLogger(instance).fatal(message); }
  public static void fatal(Instance instance, String message, Throwable t) { getPalioLogger(instance).fatal(message, t); }

  private static org.apache.log4j.Logger root()
  {
    return configured(ROOT, "jpalio.log");
  }

  private static synchronized org.apache.log4j.Logger configured(String name, String fileName)
  {
    org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(name);
    if (!configured.containsKey(name))
    {
      // The name is recorded before the appender is made, so if creating the appender fails, later
      // calls do not try again.
      configured.put(name, fileName);
      configure(logger, fileName);
    }
    return logger;
  }

  private static void configure(org.apache.log4j.Logger logger, String fileName)
  {
    // Clearing first keeps reconfigure from stacking appenders on the same logger.
    logger.removeAllAppenders();
    logger.addAppender(createAppender(new File(getLogsDirectory(), fileName), defaultPattern));
    logger.setLevel(defaultLevel);
    // The instance log "palio.<instance>" is a child of "palio", so without this every instance
    // message would also land in jpalio.log.
    logger.setAdditivity(false);
  }

  // applies a changed directory, pattern or level to the loggers already in use
  private static void reconfigure()
  {
    for (Map.Entry<String, String> e : configured.entrySet())
      configure(org.apache.log4j.Logger.getLogger(e.getKey()), e.getValue());
  }

  private static Appender createAppender(File file, String pattern)
  {
    file.getParentFile().mkdirs();
    try
    {
      // At the first write after midnight, the current file is renamed with a
      // ".<year>-<month>-<day>" suffix.
      return new DailyRollingFileAppender(new PatternLayout(pattern), file.getPath(), "'.'yyyy-MM-dd");
    }
    catch (IOException e)
    {
      // Unchecked, so the plain logging methods declare nothing.
      throw new IllegalStateException("Cannot open log file " + file, e);
    }
  }

  /**
   * java.util.logging handler writing to a log4j logger
   */
  private static final class Log4jHandler extends Handler
  {
    private final org.apache.log4j.Logger target;

    Log4jHandler(org.apache.log4j.Logger target)
    {
      this.target = target;
      setFormatter(new SimpleFormatter());
      // The target gets its own appender writing designer.log in the logs directory, registered
      // like the instance logs so that later directory, pattern or level changes also reach it.
      configured(target.getName(), "designer.log");
    }

    public void publish(LogRecord record)
    {
      java.util.logging.Level l = record.getLevel();
      // Levels fall into bands by intValue: SEVERE becomes ERROR, WARNING becomes WARN and INFO
      // stays INFO. Anything lower, such as CONFIG at 700, becomes DEBUG.
      Level level = l.intValue() >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                  : l.intValue() >= java.util.logging.Level.WARNING.intValue() ? Level.WARN
                  : l.intValue() >= java.util.logging.Level.INFO.intValue() ? Level.INFO : Level.DEBUG;
      target.log(level, getFormatter().formatMessage(record), record.getThrown());
    }

    public void flush() {}

    public void close() {}
  }
}
