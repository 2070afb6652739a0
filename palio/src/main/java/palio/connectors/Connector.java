package palio.connectors;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;

/**
 * Named resource of an instance (database, directory, remote server), configured by
 * <code>&lt;connector class name url refresh traceRead traceWrite traceExecute&gt;</code>.
 * <br>Its operations can be traced to the instance log; with <code>refresh</code> &gt; 0 it is
 * refreshed every <code>refresh</code> seconds.
 */
public abstract class Connector
{
  /**
   * Connector classes tried in this order when the configuration names none; each has a
   * static <code>acceptsURL(String)</code>.
   */
  private static final String[] KNOWN_CLASSES = {
    "palio.connectors.PostgreSQLConnector",
    "palio.connectors.OracleConnector",
    "palio.connectors.MSSQLConnector",
    "palio.connectors.LDAPConnector",
    "palio.connectors.TCPConnector",
    "palio.connectors.PalioConnector",
    "palio.connectors.RemoteConnector",
  };

  /** separates the URLs of the members of a cluster connector */
  private static final String CLUSTER_SEPARATOR = "|";

  // settings of the connector being created by getConnector, taken by its constructor
  private static final ThreadLocal<Object[]> pending = new ThreadLocal<Object[]>();

  protected String name;
  protected String nameForLog;
  protected String url;
  protected Properties properties;
  protected Instance instance;
  protected boolean traceRead;
  protected boolean traceWrite;
  protected boolean traceExecute;
  protected ClusterConnector cluster;
  private int refresh;
  private Thread refresher;

  /**
   * Takes the name, refresh and trace flags from the pending settings when created by
   * getConnector. Otherwise the name is the URL, refresh is 0 and tracing is off. Null properties
   * become empty ones.
   */
  public Connector(String url, Properties properties)
  {
    this.url = url;
    this.properties = properties != null ? properties : new Properties();
    this.name = url;
    Object[] settings = pending.get();
    if (settings != null)
    {
      this.name = (String) settings[0];
      this.refresh = ((Integer) settings[1]).intValue();
      this.traceRead = ((Boolean) settings[2]).booleanValue();
      this.traceWrite = ((Boolean) settings[3]).booleanValue();
      this.traceExecute = ((Boolean) settings[4]).booleanValue();
    }
    this.nameForLog = "Connector " + this.name;
  }

  /**
   * Creates a connector
   * @param connectorClass class of the connector, or null to choose it by the URL
   * @param url URL, or several URLs separated by '|' for a fail-over cluster of connectors
   * @param refresh refresh period in seconds, 0 for none
   */
  public static Connector getConnector(Class connectorClass, String name, String url, Properties properties,
                                       int refresh, boolean traceRead, boolean traceWrite, boolean traceExecute)
    throws PalioException
  {
    // "a | b" gives one member each for "a" and "b", created with the same class and settings. The
    // cluster itself gets refresh 0, so only members refresh.
    if (url != null && url.indexOf(CLUSTER_SEPARATOR) >= 0)
    {
      // split takes a regex, so '|' must be escaped.
      String[] urls = url.split("\\" + CLUSTER_SEPARATOR);
      Connector[] members = new Connector[urls.length];
      for (int i = 0; i < urls.length; i++)
        members[i] = getConnector(connectorClass, name, urls[i].trim(), properties, refresh,
                                  traceRead, traceWrite, traceExecute);
      // Set only after the members exist, since each member call removes its own settings in
      // finally.
      pending.set(new Object[] {name, Integer.valueOf(0), Boolean.valueOf(traceRead),
                                Boolean.valueOf(traceWrite), Boolean.valueOf(traceExecute)});
      try
      {
        return new ClusterConnector(url, properties, members);
      }
      finally
      {
        pending.remove();
      }
    }

    if (connectorClass == null)
      connectorClass = findClass(url);
    if (!Connector.class.isAssignableFrom(connectorClass))
      throw new PalioException(connectorClass.getName() + " is not a connector");

    // Hands the settings to the (String, Properties) constructor every connector declares. Removed
    // in finally so a later direct construction on this thread sees none.
    pending.set(new Object[] {name, Integer.valueOf(refresh), Boolean.valueOf(traceRead),
                              Boolean.valueOf(traceWrite), Boolean.valueOf(traceExecute)});
    try
    {
      // setAccessible allows connector classes with non-public constructors.
      Constructor c = connectorClass.getDeclaredConstructor(new Class[] {String.class, Properties.class});
      c.setAccessible(true);
      return (Connector) c.newInstance(new Object[] {url, properties});
    }
    catch (InvocationTargetException e)
    {
      // Reports what the constructor threw instead of the reflective wrapper.
      throw PalioException.putException("Cannot create connector " + name, e.getTargetException());
    }
    catch (Exception e)
    {
      throw new PalioException("Cannot create connector " + name, e);
    }
    finally
    {
      pending.remove();
    }
  }

  /**
   * The first class in KNOWN_CLASSES whose acceptsURL returns true wins. Classes that cannot be
   * loaded are skipped, and an acceptsURL failure is logged before the next class is tried.
   */
  private static Class findClass(String url) throws PalioException
  {
    for (int i = 0; i < KNOWN_CLASSES.length; i++)
    {
      Class c;
      try
      {
        c = Class.forName(KNOWN_CLASSES[i]);
      }
      catch (Throwable t)
      {
        continue; // not available in this server
      }
      try
      {
        Method accepts = c.getDeclaredMethod("acceptsURL", new Class[] {String.class});
        accepts.setAccessible(true);
        if (((Boolean) accepts.invoke(null, new Object[] {url})).booleanValue())
          return c;
      }
      catch (Exception e)
      {
        Logger.error("Cannot check the URL with " + KNOWN_CLASSES[i], e);
      }
    }
    throw new PalioException("No connector accepts the URL", url);
  }

  public String getName()
  {
    return name;
  }

  public void setInstance(Instance instance)
  {
    this.instance = instance;
  }

  /**
   * Starts the connector (and its refreshing)
   */
  public void init()
  {
    // setInstance must come first, since the thread name uses the instance.
    if (refresh > 0)
    {
      refresher = new Thread("jPALIO - " + instance.getName() + " - Connector " + name + " - Refresher")
      {
        public void run()
        {
          while (true)
          {
            try
            {
              // The first refresh comes one period after init; the long multiplication keeps large
              // periods from overflowing int, e.g. 300 gives 300000 ms.
              sleep(refresh * 1000L);
              refresh();
            }
            catch (InterruptedException e)
            {
              return;
            }
            catch (Throwable t)
            {
              // A failed refresh is logged and the loop keeps running.
              Logger.error(instance, nameForLog + " refresh", t);
            }
          }
        }
      };
      refresher.setDaemon(true);
      refresher.start();
    }
  }

  /**
   * Refreshes the resources of the connector; called every <code>refresh</code> seconds
   */
  protected void refresh() throws PalioException
  {
  }

  /**
   * Releases the resources of the connector (and stops its refreshing)
   */
  public void close()
  {
    // If refresh() is running, the thread ends at its next sleep at the latest.
    if (refresher != null)
      refresher.interrupt();
  }

  /**
   * Short HTML description for the status pages
   */
  public String info()
  {
    return new StringBuffer(128).append("<b>").append(name).append("</b> (")
      .append(getClass().getName()).append(')').toString();
  }

  protected void log(String message)
  {
    if (instance != null)
      Logger.info(instance, nameForLog + ": " + message);
    else
      Logger.info(nameForLog + ": " + message);
  }

  protected void log(String message, Throwable t)
  {
    if (instance != null)
      Logger.error(instance, nameForLog + ": " + message, t);
    else
      Logger.error(nameForLog + ": " + message, t);
  }

  /**
   * Traces one operation
   * @param query query or written data
   * @param params its parameters, may be null
   * @param top first row read (paging), 0 when not paged
   * @param max number of rows read (paging), 0 when not paged
   * @param count rows read, -1 when not known
   * @param millis duration
   * @param kind READ, WRITE, EXECUTE...
   */
  protected void log(String query, Object[] params, long top, int max, int count, long millis, String kind)
  {
    StringBuffer buf = new StringBuffer(256);
    if (kind != null)
      buf.append(kind).append(' ');
    buf.append(millis).append(" ms");
    // Paging is shown only for a real window, e.g. top 21, max 20 gives ", from 21 max 20".
    // Integer.MAX_VALUE counts as no limit.
    if (top > 1 || (max > 0 && max != Integer.MAX_VALUE))
      buf.append(", from ").append(top).append(" max ").append(max);
    if (count >= 0)
      buf.append(", rows ").append(count);
    buf.append(": ").append(query);
    // Parameters print as a list, e.g. [1, abc].
    if (params != null)
      buf.append(' ').append(Arrays.asList(params));
    log(buf.toString());
  }
}
