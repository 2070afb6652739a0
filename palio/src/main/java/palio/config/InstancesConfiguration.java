/*
 * Builds running Instance objects from instance definitions, which are XML files in a configured
 * directory. setInstancesDir must be called once before getAllFiles, which lists that directory's
 * ".xml" files, and getDefaultInstanceName turns a file name into an instance name.
 * startInstanceFromDOM reads the session, cache, URL, locale, currency, page, security, connector,
 * listener, module and logger settings on a background thread and constructs the Instance. It then
 * applies preloading, admin accounts, a versioner source and cluster setup, in that order. A
 * failure anywhere in that build is logged and is not thrown to the caller.
 */
package palio.config;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.Connector;
import palio.services.portal.agents.VersionerMetaData;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.utils.Threads;

/**
 * Loads ane initalizes instances.
 *
 */

public class InstancesConfiguration {
  /**
   * Shared by all the static methods and null until setInstancesDir runs, so calling getAllFiles
   * before that throws a NullPointerException.
   */
  private static File instancesDir = null;

  public static void setInstancesDir(File dir)
  {
    // The assertions run only when assertions are enabled; they accept a directory that does not
    // exist yet, because getAllFiles handles that case with a warning.
    assert(dir != null && (!dir.exists() || dir.isDirectory()));
    assert(instancesDir == null); // can be invoked only once
    instancesDir = dir;
    Logger.info("Setting instances directory to: " + instancesDir);
  }

  public static File[] getAllFiles()
  {
    // A missing directory yields an empty array rather than null, so callers can loop over the
    // result without a check.
    if (!instancesDir.exists()) {
      Logger.warn("Instances directory does not exist: " + instancesDir);
      return new File[0];
    }
    else
      return instancesDir.listFiles(new FileFilter() {
        // The regex must match the whole name, so "a.xml" passes but "a.xml.bak" does not; the
        // match is case-sensitive, so "A.XML" is excluded.
        public boolean accept(File file)
        { return file.getName().matches(".*\\.xml"); }
      });
  }

  /**
   * Strips a trailing extension of one to four characters and returns every other name unchanged.
   */
  public static String getDefaultInstanceName(File file)
  {
    String fileName = file.getName();
    int len = fileName.length();
    int dotPos = fileName.lastIndexOf('.');
    // Worked cases: "shop.xml" has length 8 and its dot at 4, which is neither below 3 nor equal
    // to 7, so "shop" is returned; "data.backup" (dot 4, length 11, 4 < 6) stays whole; ".xml"
    // (dot at 0) and "name." (trailing dot) also stay whole.
    if (dotPos == -1)
      return fileName;
    else if (dotPos == 0)
      return fileName;
    else if (dotPos < len - 5)
      return fileName;
    else if( dotPos == len-1 )
      return fileName;
    else
      return fileName.substring(0, dotPos);
  }

  /**
   * Returns at once while the build runs on a loader thread, so the caller learns whether the
   * instance started only from the log; instanceName is also used for the logger names and the
   * messages.
   */
  public static void startInstanceFromDOM(final Element instance, final String instanceName, final String sourceDescription)
  {
    Runnable run = new Runnable() {
      public void run() {
        try {
          // Only the presence of a shared child matters; its content is not read.
          boolean shared = ConfigurationUtils.getElement(instance, "shared") != null;

          Element session = ConfigurationUtils.getElement(instance, "session");
          String[] sessionData = ConfigurationUtils.getAttribiutes(session,
            new String[]{"timeout", "cookies", "staticIP",
        });
          // A missing timeout becomes -1 and is passed on unchanged; a non-numeric value throws
          // NumberFormatException, which the catch at the end logs, and the whole instance is then
          // abandoned.
          long timeout = ConfigurationUtils.isFilled(sessionData[0]) ? Long.parseLong(sessionData[0]) : -1;
          boolean cookies = ConfigurationUtils.isFilled(sessionData[1]) && ConfigurationUtils.parseBoolean(sessionData[1]);
          boolean staticIP = ConfigurationUtils.isFilled(sessionData[2]) ? ConfigurationUtils.parseBoolean(sessionData[2]) : false;

          Map<String, String> shareHeaders = null;
          // shareHeaders stays null, not empty, when no header iterator is returned; if a header
          // name repeats, the later column replaces the earlier one.
          Iterator<Element> e = ConfigurationUtils.getElements(session, "header");
          if (e != null) {
            shareHeaders = new HashMap<String, String>();
            while (e.hasNext()) {
              Element header = e.next();
              shareHeaders.put(header.getAttribute("name"), header.getAttribute("column"));
            }
          }//shared headers

          String[] cacheData = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "cache"),
            new String[]{"media", "source", "code", "role", "user",
          });
          // Each cache defaults to on and is changed only by a filled attribute; Boolean.valueOf
          // gives false for anything but a case-insensitive "true".
          boolean cacheMedia = true;
          boolean cacheCode  = true;
          boolean cacheRole  = true;
          boolean cacheUser  = true;

          if (ConfigurationUtils.isFilled(cacheData[0])) cacheMedia = Boolean.valueOf(cacheData[0]);
          if (ConfigurationUtils.isFilled(cacheData[1])) cacheCode  = Boolean.valueOf(cacheData[1]);
          if (ConfigurationUtils.isFilled(cacheData[2])) cacheCode  = Boolean.valueOf(cacheData[2]);
          if (ConfigurationUtils.isFilled(cacheData[3])) cacheRole  = Boolean.valueOf(cacheData[3]);
          if (ConfigurationUtils.isFilled(cacheData[4])) cacheUser  = Boolean.valueOf(cacheData[4]);

          String[] urlData = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "URL"),
            new String[]{"runSecure", "runHost",
                         "mediaSecure", "mediaHost"
          });
          String[] locale = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "locale"),
            new String[]{"language", "timezone",
          });
          String[] datePresentation = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "date"),
            new String[]{"presentation",
          });

          String[] currencyData = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "currency"),
            new String[]{"thousand", "decimal", "scale",
          });
          // The currency scale defaults to 2 when the attribute is empty.
          int scale = ConfigurationUtils.isFilled(currencyData[2]) ? Integer.parseInt(currencyData[2]) : 2;

          String[] pageData = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "page"),
          new String[]{   "default", "max-age", "statistic",
          });
          // Defaults: default page 1, max-age 3, and statistics off unless the attribute is
          // "true".
          Long page = ConfigurationUtils.isFilled(pageData[0]) ? new Long(pageData[0]) : new Long(1);
          int max_age    = ConfigurationUtils.isFilled(pageData[1]) ? Integer.parseInt(pageData[1]) : 3;
          boolean statistic = (ConfigurationUtils.isFilled(pageData[2]) && Boolean.valueOf(pageData[2]));

          String[] exceptionsData = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "exceptions"),
            new String[]{   "restrict",
          });
          // Restriction is off unless the attribute is "true".
          boolean restrict = (ConfigurationUtils.isFilled(exceptionsData[0]) && Boolean.valueOf(exceptionsData[0]));

          String[] secureData = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "secure"),
            new String[]{"sid", "algorithm",
          });

          Map<String, Connector> connectors = new HashMap<String, Connector>();
          Iterator<Element> it = ConfigurationUtils.getElements(instance, "connector");
          if (it != null) {
            while (it.hasNext()) {
              Element connector = it.next();
              String[] connectorData = ConfigurationUtils.getAttribiutes(connector,
                new String[]{"class", "name", "url", "refresh", "traceRead", "traceWrite", "traceExecute",
              });
              // Stays null when the class attribute is empty, and the null is handed to
              // Connector.getConnector.
              Class<?> connectorClass = null;
              if (ConfigurationUtils.isFilled(connectorData[0])) {
                try {
                  // The name is first tried as given, then with the palio.connectors package
                  // prefixed, so class="Foo" resolves to palio.connectors.Foo when no top-level
                  // Foo exists.
                  connectorClass = Class.forName(connectorData[0]);
                }
                catch (ClassNotFoundException ex) {
                  //second try - palio.connectors
                  try {
                    connectorClass = Class.forName("palio.connectors." + connectorData[0]);
                  }
                  catch (ClassNotFoundException ex2) {
                    // The thrown exception carries the first lookup failure as its cause, not the
                    // second.
                    throw new PalioException(connectorData[0] + " not found.", ex);
                  }
                }
              }
              // Connectors are keyed by name, so a duplicate name replaces the earlier connector;
              // refresh defaults to 0 and each trace flag is false unless "true".
              connectors.put(connectorData[1], Connector.getConnector(connectorClass,
                                          connectorData[1],
                                          connectorData[2],
                                          ConfigurationUtils.getProperties(connector),
                                          ConfigurationUtils.isFilled(connectorData[3]) ? Integer.parseInt(connectorData[3]) : 0,
                                          ConfigurationUtils.isFilled(connectorData[4]) && Boolean.valueOf(connectorData[4]),
                                          ConfigurationUtils.isFilled(connectorData[5]) && Boolean.valueOf(connectorData[5]),
                                          ConfigurationUtils.isFilled(connectorData[6]) && Boolean.valueOf(connectorData[6])
              ));
            }
          }

          // Listener, designer and writer entries share this one map keyed by name, so a later
          // entry with the same name replaces an earlier one; designers and writers get properties
          // built for their fixed service classes.
          Map<String, Properties> listeners = new HashMap<String, Properties>();
          Iterator<Element> iterator = ConfigurationUtils.getElements(instance, "listener");
          if (iterator != null) {
            while (iterator.hasNext()) {
              Element listener = iterator.next();
              listeners.put(listener.getAttribute("name"), ConfigurationUtils.getProperties(listener));
            }
          }
          iterator = ConfigurationUtils.getElements(instance, "designer");
          if (iterator != null) {
            while (iterator.hasNext()) {
              Element designer = iterator.next();
              listeners.put(designer.getAttribute("name"), ConfigurationUtils.createPropertiesForService(designer, "palio.listeners.DesignerService"));
            }
          }
          iterator = ConfigurationUtils.getElements(instance, "writer");
          if (iterator != null) {
            while (iterator.hasNext()) {
              Element writer = iterator.next();
              listeners.put(writer.getAttribute("name"), ConfigurationUtils.createPropertiesForService(writer, "palio.listeners.WriterService"));
            }
          }


          Map<String, Properties> modules = new HashMap<String, Properties>();
          iterator = ConfigurationUtils.getElements(instance, "module");
          if (iterator != null) {
            while (iterator.hasNext()) {
              Element module = iterator.next();
              modules.put(module.getAttribute("name"),ConfigurationUtils.getProperties(module));
            }
          }

          // Maps logger name to created logger; entries without a name are skipped, and an empty
          // dir, pattern or level is passed as null.
          Map loggers = new HashMap();
          if ((iterator = ConfigurationUtils.getElements(instance, "logger")) != null) {
            while (iterator.hasNext()) {
              String[] loggerData = ConfigurationUtils.getAttribiutes(iterator.next(),  new String[] {"name", "dir", "pattern", "level"});
              if (!ConfigurationUtils.isFilled(loggerData[0]))
                continue;

              Logger.debug("logger: " + loggerData[0]);

              loggers.put(loggerData[0], Logger.createLogger(instanceName, loggerData[0],
                                                                           ConfigurationUtils.isFilled(loggerData[1]) ? loggerData[1] : null,
                                                                           ConfigurationUtils.isFilled(loggerData[2]) ? loggerData[2] : null,
                                                                           ConfigurationUtils.isFilled(loggerData[3]) ? loggerData[3] : null
              ));
            }
          }

          // runSecure and mediaSecure are parsed as integers and default to 0; the remaining
          // strings are passed through exactly as read.
          Instance inst = new Instance(instanceName,
                        connectors,
                        modules,
                        listeners,
                        loggers,
                        locale[0],
                        locale[1],
                        cacheMedia, cacheCode, cacheRole, cacheUser,
                        ConfigurationUtils.isFilled(urlData[0]) ? Integer.parseInt(urlData[0]) : 0,
                        urlData[1],
                        ConfigurationUtils.isFilled(urlData[2]) ? Integer.parseInt(urlData[2]) : 0,
                        urlData[3],
                                    timeout, cookies, staticIP, shareHeaders, shared,
                        page,
                        max_age,
                        statistic,
                        secureData[0],
                        secureData[1],
                        datePresentation[0],
                        currencyData[0],
                        currencyData[1],
                        scale,
                        restrict
          );

          // Features are applied only after the Instance exists; an exception in one skips the
          // later features and the success log, though the instance was already constructed.
          feature_preloading(instance, inst);
          feature_admin(instance, inst);
          feature_versioner(instance, inst);
          feature_clusters(instance, inst);

          Logger.info(new StringBuffer(56).append("Instance ").append(instanceName)
                          .append(" opened from ").append(sourceDescription).toString());
        }
        catch (Throwable e) {
          // Catching Throwable makes even errors end only this loader thread; the cause is logged
          // as a separate entry when one is present.
          Logger.error("Error during creating instance " + instanceName, e);
          if (e.getCause() != null)
            Logger.error("Error during creating instance " + instanceName, e.getCause());
        }
      }
    };

    // The thread name carries the instance name, so each loader can be told apart in thread dumps.
    Threads.startAsynchronous("jPALIO - Instance loader, name: " + instanceName, false, run);
  }

  /**
   * Each admin element registers one account; an element missing the user or the password is
   * logged and skipped, not treated as an error.
   */
  private static void feature_admin(Element instance, Instance newInstance)
  {
    Iterator i = ConfigurationUtils.getElements(instance, "admin");
    if (i != null) {
      while (i.hasNext()) {
        String[] adminData = ConfigurationUtils.getAttribiutes((Element)i.next(),
          new String[]{"user", "password" });
        String adminUser = adminData[0];
        String adminPassword = adminData[1];

        if (adminUser == null || adminUser.length() == 0 || adminPassword == null || adminPassword.length() == 0)
          Logger.info("Ignored admin user request for instance: " + newInstance.getName());
        else
          newInstance.registerAdmin(adminUser, adminPassword);
      }
    }

  }

  /**
   * "all" sets the default for both code and media, and a specific attribute overrides it; for
   * example, all="true" code="false" preloads only media.
   */
  private static void feature_preloading(Element instance, Instance newInstance) throws PalioException
  {
    String[] preloadData = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "preload"),
      new String[]{"all", "code", "media"});

    boolean all = ConfigurationUtils.isFilled(preloadData[0]) && Boolean.valueOf(preloadData[0]);
    boolean code = ConfigurationUtils.isFilled(preloadData[1]) ? Boolean.valueOf(preloadData[1]) : all;
    boolean media = ConfigurationUtils.isFilled(preloadData[2]) ? Boolean.valueOf(preloadData[2]) : all;

    if (code) newInstance.preloadCode();
    if (media) newInstance.preloadMedia();
  }

  /**
   * Returns silently when the versioner or its source element is absent, so no version source is
   * registered.
   */
  private static void feature_versioner(Element instance, Instance newInstance)
  {
    Element versionerElement = ConfigurationUtils.getElement(instance, "versioner");

    if (versionerElement == null) return;

    Element sourceElement = ConfigurationUtils.getElement(versionerElement, "source");
    if (sourceElement == null) return;

    // url format: [user@]host[:port]/target
    String service = sourceElement.getAttribute("url");
    // The password is taken only from the source properties, never from the url; the user comes
    // from the url and falls back to the properties.
    String user = null;
    final String password;
    String host;
    String port = null;
    // A final copy is needed because the anonymous delegate below captures it.
    final String finalUser;

    // Trace "adm@repo:6000/main": at=3, dd=8, slash=13, giving user "adm", host "repo", port
    // "6000" and target "main"; without '@', at is -1 and the host starts at index 0.
    int start = 0;
    int at = service.indexOf('@');
    int dd = service.indexOf(':');
    int slash = service.indexOf('/');

    if (at > -1) user = service.substring(start, at);
    if (dd > -1) {
      host = service.substring(at+1, dd);
      port = service.substring(dd+1, slash);
    }
    else {
      host = service.substring(at+1, slash);
    }
    Properties props = ConfigurationUtils.getProperties(sourceElement);
    if (user == null) user = props.getProperty("user");
    final String target = service.substring(slash+1);
    password = props.getProperty("password");
    finalUser = user;

    // The port defaults to 5465 when the url has none.
    DefaultClient client = new DefaultClient(
      host,
      port !=null ? Integer.parseInt(port) : 5465,
      1,
      new GenericClient.Delegate() {

        public void subscriptionStarted() {}

        public void subscriptionFailed(final OmeaException e) {}

        // Authorization sends target, user and password, in that order.
        public void authorization(final Call call) throws OmeaException {
          call.say(new Object[] {target, finalUser, password});
        }
      },
      new DefaultTimeouts()
    );

    // Wraps the client as the "palio.versioner-sql" service and hands it to the instance as its
    // version source.
    newInstance.registerVersionSource(new OmeaServiceClient(client, "palio.versioner-sql", VersionerMetaData.getInstance()));
  }

  /**
   * Needs a cluster element with a numeric port; setupCluster runs before any server is added, and
   * each server element needs a host and a numeric port.
   */
  private static void feature_clusters(Element instance, Instance newInstance)
  {
    Element clusterElement = ConfigurationUtils.getElement(instance, "cluster");
    if (clusterElement == null) return;

    String[] clusterData = ConfigurationUtils.getAttribiutes(clusterElement, new String[]{"port", "password"});
    newInstance.setupCluster(Integer.parseInt(clusterData[0]), clusterData[1]);

    Iterator i = ConfigurationUtils.getElements(clusterElement, "server");
    while (i.hasNext()) {

      String[] serverData = ConfigurationUtils.getAttribiutes((Element)i.next(), new String[] {"host", "port"});
      newInstance.addClusterServer(serverData[0], Integer.parseInt(serverData[1]));
    }
  }
}
