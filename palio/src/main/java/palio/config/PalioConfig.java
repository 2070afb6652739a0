/*
 * Loads config.xml from the base directory the first time the class is used, applies the log
 * settings at once and exits the JVM if the file cannot be loaded.
 * initializeAndStartGlobalListeners then builds the classpath from "classes" and the jars in "lib"
 * and scans it for modules. It applies the global locale, time zone, charset and proxy, starts the
 * global listeners, records the instances directory and starts a periodic GC thread. The base
 * directory, classpath and charset are kept in static fields and read through getters.
 */
package palio.config;

import java.io.File;
import java.net.URI;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;

/**
 * Configuration of application.
 *
 */

public final class PalioConfig
{
  /**
   * default location of configuration file
   */
  private static final File configFile =
    new File(getBaseDir(), "config.xml");

  /**
   * configuration XML document for configuration
   */
  private static Element configuration;


  /**
   * Application started date.
   */
  public static final String StartedDate = Utils.timeStampFormat2.format(new Date());

  /**
   * Null until initializeAndStartGlobalListeners has run.
   */
  private static String classpath;

  /**
   * Has no initializer, so the value getBaseDir sets while configFile is being initialized is not
   * overwritten later in static initialization order.
   */
  private static File baseDir;

  /**
   * Null until loadGlobals has run; defaults to "utf-8".
   */
  private static String charset;

  /**
   * Initialize configuration.
   */
  static
  {
    try {
      // Runs once at class load, after configFile is set; any failure is logged to the logger,
      // stdout and servlet context, and then the JVM exits.
      Document doc = ConfigurationUtils.loadDocumentFromFile(configFile);
      configuration = doc.getDocumentElement();
      // Log settings are applied here, before initializeGlobals, so startup messages already use
      // the configured directory, pattern and level.
      loadLogsConfiguration();
    }
    catch(Exception e) {
      Logger.fatal("Config XML parser error: " + e.getMessage(), e);
      System.out.println("Config XML parser error: " + e.getMessage());
      e.printStackTrace();
      ContextListener.getServletConext().log("Config XML parser error: " + e.getMessage(), e);
      Logger.info("SYSTEM EXITING");
      System.exit(1);
    }
  }

  public static Element initializeAndStartGlobalListeners()
  {
    Logger.info("");
    Logger.info("");
    Logger.info("");
    Logger.info("Starting jPALIO server version " + PalioServer.getSpecificationVersion() + " ...");
    Logger.info("Setting base directory to: " + getBaseDir());

    // The classpath string is built before the module scan, and both use the same ordering.
    File[] cp = prepareClasspath();
    classpath = convertToConsoleForm(cp);
    ModuleManager.scanClasspathForModules(cp);

    return initializeGlobals();
  }


  public static Element getConfiguration()
  {
    return configuration;
  }

  /**
   * Utility method for loading configuration.
   */
  private static Element initializeGlobals()
  {
    try {
      Logger.info("Loading configuration: " + configFile);

      loadGlobals();
      Logger.startExternalLoggers();

      // checking instances directory
      String[] instancesData = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(configuration, "instances"),
        new String[]{"dir"});
      // Defaults to "instances", resolved against the base directory, with '/' turned into '\'
      // where that is the separator.
      String instancesDir = ConfigurationUtils.isFilled(instancesData[0])? instancesData[0] : "instances";
      InstancesConfiguration.setInstancesDir(new File(getBaseDir(), File.separatorChar == '/' ? instancesDir : instancesDir.replace('/', '\\')));

      // Every 15 minutes it logs runtime info before and after System.gc; an interrupt is ignored
      // and the loop continues, and as a daemon thread it does not keep the JVM alive.
      Thread gc = new Thread("jPALIO - GC") {
        public void run()
        {
          while (true) {
            try {  sleep(15 * 60000);  } catch(InterruptedException __) {}
            StringBuffer buffer = new StringBuffer(256);
            Logger.getRuntimeInfo(buffer);
            System.gc();
            buffer.append(" -> GC -> ");
            Logger.getRuntimeInfo(buffer);
            Logger.info(buffer.toString());
          }
        }
      };
      gc.setDaemon(true);
      gc.start();

      return configuration;
    }
    catch(Throwable e) {
      // Any failure stops the JVM; the return null below is never reached and exists only because
      // the method must return a value.
      if (e instanceof PalioException || e instanceof SQLException)
        Logger.fatal(e.getMessage(), e);
      else
        Logger.fatal("Config XML parser error: " + e.getMessage(), e);
      Logger.info("SYSTEM EXITING");
      System.exit(1);
    }
    return null;
  }

  private static File[] prepareClasspath()
  {
    File self = new File(getBaseDir(), "classes");
    // Requires the lib directory to exist, since listFiles returns null for a missing directory
    // and the length lookup would then throw.
    File[] libs = new File(getBaseDir(), "lib").listFiles(ConfigurationUtils.endsWithFilter(".jar"));
    File[] all = new File[libs.length + 1];
    // The jars are copied from index 1, which leaves slot 0 for the classes directory so that it
    // comes before every jar.
    System.arraycopy(libs, 0, all, 1, libs.length);
    all[0] = self;
    return all;
  }

  private static String convertToConsoleForm(File[] files)
  {
    StringBuffer path = new StringBuffer(1024);
    boolean notFirst = false;
    // Joins the paths with the platform separator, for example "…/classes:…/lib/a.jar" on Unix.
    for (int i = 0; i < files.length; i++) {
      if (notFirst)
        path.append(File.pathSeparatorChar);
      else
        notFirst = true;
      path.append(files[i].getPath());
      }
    return path.toString();
  }

  private static void loadLogsConfiguration()
  {
    String[] logs = ConfigurationUtils.getAttribiutes(
      ConfigurationUtils.getElement(
        ConfigurationUtils.getElement(configuration, "config"),"logs"
      ),
      new String[]{"dir", "pattern", "level",
    });

    // A relative logs directory is resolved against the base directory; an absolute one is used as
    // given.
    if (ConfigurationUtils.isFilled(logs[0])) {
      File dir =  new File(logs[0]);
      Logger.setLogsDirectory(dir.isAbsolute() ? dir : new File(getBaseDir(), logs[0]));
    }
    if (ConfigurationUtils.isFilled(logs[1])) Logger.setDefaultPattern(logs[1]);
    if (ConfigurationUtils.isFilled(logs[2])) Logger.setDefaultLevel(logs[2]);
  }

  private static void loadGlobals() throws PalioException
  {
    Element config = ConfigurationUtils.getElement(configuration, "config");

    String[] localeData = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(config,"locale"),
      new String[]{"language", "timezone", "charset"});

    if (ConfigurationUtils.isFilled(localeData[0])) {
      // The language code fills both the language and the country, so "pl" gives pl_PL.
      Locale.setDefault(new Locale(localeData[0].toLowerCase(), localeData[0].toUpperCase()));
    }
    if (ConfigurationUtils.isFilled(localeData[1])) {
      TimeZone.setDefault(TimeZone.getTimeZone(localeData[1]));
    }
    charset = ConfigurationUtils.isFilled(localeData[2]) ? localeData[2] : "utf-8";

    String[] proxy = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(config, "proxy"),
      new String[]{"host", "port"});
    if (ConfigurationUtils.isFilled(proxy[0])) {
      System.getProperties().setProperty("http.proxyHost", proxy[0]);
    }
    if (ConfigurationUtils.isFilled(proxy[1])) {
      System.getProperties().setProperty("http.proxyPort", proxy[1]);
    }

    // Scans only the direct element children of config, in document order; designers and writers
    // are always started under the fixed names "designer" and "writer".
    NodeList nodes = config.getChildNodes();
    int max = nodes.getLength();
    for (int i = 0; i < max; i++) {
      Node node = nodes.item(i);
      if (node instanceof Element) {
        Element element = (Element)node;
        if (element.getNodeName().equals("listener")) {
          PalioServer.startGlobalListener(element.getAttribute("name"), ConfigurationUtils.getProperties(element));
        }
        else if (element.getNodeName().equals("designer")) {
          PalioServer.startGlobalListener("designer", ConfigurationUtils.createPropertiesForService(element, "palio.listeners.DesignerService"));
        }
        else if (element.getNodeName().equals("writer")) {
          PalioServer.startGlobalListener("writer", ConfigurationUtils.createPropertiesForService(element, "palio.listeners.WriterService"));
        }
      }
    }

  }

  public static String getClasspath()
  {
    return classpath;
  }

  public static File getBaseDir()
  {
    if (baseDir == null) {
      // Double-checked so that concurrent first calls compute the directory once.
      synchronized(PalioConfig.class) {
        if (baseDir == null) {
        // Resolves the classpath root to a file path and takes its parent, so …/WEB-INF/classes
        // gives …/WEB-INF; a parent ending in "common" is replaced by webapps/palio/WEB-INF beside
        // it.
        String path = new File(URI.create(PalioConfig.class.getResource("/").toString())).getPath();
        baseDir = new File(path).getParentFile();

        if (baseDir.getPath().endsWith("common"))
          baseDir = new File(baseDir.getParentFile(), "webapps/palio/WEB-INF");
        }
      }
    }
    return baseDir;
  }

  public static String getCharset()
  {
    return charset;
  }
}
