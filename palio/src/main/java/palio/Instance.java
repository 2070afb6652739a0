/*
 * Holds one named server instance. The constructor sets up connectors, the database update,
 * modules, listeners and stored sessions, registers the instance in a static name map, and starts
 * a daemon thread that every minute expires sessions and drops users who have none. Pages,
 * objects, media, roles, privileges, regions, users and sessions are read through typed getters
 * that all lead into getElement. getElement consults a per-type HashMap when the matching cache
 * switch is on, and otherwise asks the palio connector directly. Per-type "asking" sets make
 * concurrent misses on one key wait for a single load, and roles, privileges, regions and users
 * keep a name-keyed twin map beside the id map.
 */
package palio;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import palio.cluster.Cluster;
import palio.connectors.ClusterConnector;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLConnectable;
import palio.listeners.PalioListener;
import palio.modules.core.Module;
import palio.pelements.PElement;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PNamedElement;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;
import palio.services.portal.agents.VersionerMetaData;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.OmeaContext;
import torn.util.CollectionUtils;

/**
 * Inicjalizuje i zarzadza instancja serwera jPalio.
 * <br>Kontener dla globalnego kontekstu instancji.
 * <br>Do kazdego elementu mozna sie dostac przez unikalny klucz lub kod
 * <br>Element moze przebywac w pamieci lub jest pobierany z bazy danych
 */
public final class Instance
{
  // dozwolone watki Palio
  /**
   * jPALIO w ramach aplikacji web
   */
  public final static String HTML = "html";
  /**
   * jPALIO systemu harmonogramu
   */
  public final static String SCHEDULER = "scheduler";
  
  // current context obslugiwany przez kazdy watek      

  private final static ThreadLocal _current = new ThreadLocal();

  // lista dostepnych instancji
  private final static Map instances = Collections.synchronizedMap(new HashMap());

  /**
   * Constructor
   * Polaczenie baza danych, cache wszystkich elementow wybranych przez programiste
   * @param connectors ConnectorName && Connector
   * @param modulesProperties ModuleName && Properties
   * @param listenersProperties ListenerName && Properties
   * @param cacheMedia Pamiec podreczna zawartosci
   * @param cacheCode Pamiec podreczna kodu
   * @param cacheRole Pamiec podreczna rol, uprawnien i regionow
   * @param cacheUser Uzytkownicy
   * @param runSecure Bezpieczenstwo generowania
   * @param runHost Adres hosta serwera
   * @param mediaSecure Bezpieczenstwo serwowania
   * @param mediaHost Adres hosta nosnikow
   * @param sessionTimeOutMinutes Czas bezczynnosci sesji w minutach
   * @param sessionCookies Obsluga cookie przy tworzeniu sesji
   * @param sessionStaticIP Weryfikacja stalosci IP przy obsludze requestow
   * @param requestHeaders Dodatkowe parametry naglowka http do wczytania od zdalnych serwerow
   * @param shared Wspoldzielenie sesji przez urzadzenia
   * @param defaultPage Domyslnie wywolywana strona
   * @param maxAge Cache Browser
   * @param pageStatistic Statystyki wywolan stron
   * @param sid Identyfikator zmiennej sesyjnej
   * @param digestAlgorithm Algorytm messagedigest
   * @param stringDateFormat Lokalny format daty
   * @param currencyThousand Separator tysiecy walut
   * @param currencyDecimal Symbol miejsca dziesietnego walut
   * @param currencyScale Ilosc miejsc po przecinku walut
   * @throws PalioException
   */
  public Instance(String name,
                  Map connectors,
                  Map modulesProperties,
                  Map listenersProperties,
                  Map loggers,
                  String locale,
                  String timeZone,
                  boolean cacheMedia,
                  boolean cacheCode,
                  boolean cacheRole,
                  boolean cacheUser,
                  int runSecure,
                  String runHost,
                  int mediaSecure,
                  String mediaHost,
                  long sessionTimeOutMinutes,
                  boolean sessionCookies,
                  boolean sessionStaticIP,
                  Map requestHeaders,
                  boolean shared,
                  Long defaultPage,
                  int maxAge,
                  boolean pageStatistic,
                  String sid,
                  String digestAlgorithm,
                  String stringDateFormat,
                  String currencyThousand,
                  String currencyDecimal,
                  int currencyScale,
                  boolean restrictExceptions) throws PalioException
  {
    // Loggers are copied before the first Logger.info call that receives this instance. The copy
    // means later changes to the caller's map do not reach getLogger. The loggers, connectors,
    // modulesProperties and listenersProperties maps must be non-null, because each is copied or
    // iterated.
    this.name = name;
    this.loggers = new HashMap(loggers);
    Logger.info(this, "");
    Logger.info(this, "");
    Logger.info(this, "Instance starting with jPALIO server version " + PalioServer.getSpecificationVersion() + " ...");

    this.cacheMedia = cacheMedia;
    this.cacheCode = cacheCode;
    this.cacheRole = cacheRole;
    this.cacheUser = cacheUser;

    this.shared = shared;
    this.restrictExceptions = restrictExceptions;
    
    this.runSecure = runSecure;
    // An empty host string becomes null, so runHost() and mediaHost() report either a real host or
    // null, never an empty string.
    this.runHost = runHost == null || runHost.equals("") ? null : runHost;
    this.mediaSecure = mediaSecure;
    this.mediaHost = mediaHost == null || mediaHost.equals("") ? null : mediaHost;

    this.defaultPage = defaultPage;
    this.maxAge = maxAge;
    this.pageStatistic = pageStatistic;

    // The single locale string serves as both language and country, so "pl" yields language "pl"
    // and country "PL". A null or empty value falls back to the JVM default, and so does the time
    // zone on the next line.
    this.locale = locale == null || locale.equals("")? Locale.getDefault() : new Locale(locale.toLowerCase(), locale.toUpperCase());
    this.timeZone = timeZone == null || timeZone.equals("")? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
    // Without a pattern the shared defaults from Utils are used. A custom pattern gets its own
    // SimpleDateFormat set to non-lenient, so out-of-range fields such as a 13th month are
    // rejected rather than rolled over.
    if (stringDateFormat == null || stringDateFormat.equals(""))
    {
      this.stringDateFormat = Utils.palioDateFormat;
      dateFormat = Utils.dateFormat;
    }
    else
    {
      this.stringDateFormat = stringDateFormat;
      dateFormat = new SimpleDateFormat(this.stringDateFormat);
      dateFormat.setLenient(false);
    }

    // Only null selects the defaults, a comma as decimal mark and a space as thousands separator.
    // An empty string is kept as given, unlike the host and locale settings above.
    this.currencyDecimal = currencyDecimal == null? "," : currencyDecimal;
    this.currencyThousand = currencyThousand == null? " " : currencyThousand;
    this.currencyScale = currencyScale;

    // A null sid falls back to a fixed default identifier.
    this.SID = sid == null ? "8023123" : sid;
    try
    {
      // A null or empty algorithm name selects MD5. An unknown name makes getInstance throw, which
      // is wrapped as a PalioException and aborts construction.
      digest = MessageDigest.getInstance(digestAlgorithm == null || digestAlgorithm.equals("")?
                                         "MD5" : digestAlgorithm);
      // The parameter is reused to hold milliseconds. For example, 30 minutes becomes 30 * 60000 =
      // 1,800,000 ms, zero stays zero, and any negative value takes the fixed default noted at the
      // right.
      sessionTimeOutMinutes = sessionTimeOutMinutes >= 0 ?
                              sessionTimeOutMinutes * 60000 : 43200000L; // jeśli < 0, to 12 godzin
    }
    catch (Exception e) { throw new PalioException("SECURE : ", e); }
    sessionTimeOut = sessionTimeOutMinutes;
    this.sessionCookies = sessionCookies;
    this.sessionStaticIP = sessionStaticIP;
    // The header map is copied before setHeadersQuery reads it, so the query string and
    // getRequestHeaders describe the same entries.
    this.requestHeaders = requestHeaders == null ? null : new HashMap(requestHeaders);
    setHeadersQuery();

    // ititializacja klijentow polaczen
    this.connectors = new HashMap(connectors);
    // For each connector, setInstance comes before init, so the instance reference is already in
    // place when init runs. Connectors start in HashMap iteration order, which is unspecified.
    for (Connector connector : (Collection<Connector>) this.connectors.values())
    {
      connector.setInstance(this);
      connector.init();
    }
    
    // A connector named "palio" is mandatory. A "data" connector is optional; when it is absent,
    // the palio connector is also stored under "data", so getConnector("data") and
    // getDataConnector both resolve to it.
    palioConnector = (Connector) this.connectors.get("palio");
    if (palioConnector == null)
      throw new PalioException("Instance " + name + " hasn't defined palio connector");
    dataConnector = (Connector) this.connectors.get("data");
    if (dataConnector == null)
    {
      this.connectors.put("data", palioConnector);
      dataConnector = palioConnector;
    }
                     
    // updateDatabase runs once, before any cache or module exists. A ClusterConnector is called
    // through its own type; any other palio connector must implement PalioConnectable, or the cast
    // fails.
    if (palioConnector instanceof ClusterConnector) 
      ((ClusterConnector) palioConnector).updateDatabase();
    else
      ((PalioConnectable) palioConnector).updateDatabase();

    // inicjalizacja cache elementow wedlug kodow
    elementByCodeCache = new ElementByCodeCache(this);

    // dopisanie do rejestru instancji i inicjalizacja komponentow
    instances.put(this.name, this);

    // start wszystkich zarejestrowanych modulow
    modules = new ModuleManager(this);
    // Modules start in the key order of the given map. By this point the instance is already in
    // the static registry, so Instance.getInstance(name) finds it while modules and listeners
    // start.
    Iterator iterator = modulesProperties.keySet().iterator();

    while (iterator.hasNext())
    {
      String moduleName = (String) iterator.next();
      Properties moduleProperties = (Properties) modulesProperties.get(moduleName);

      // inicjalizacja modulu w segregatorze
      modules.startModule(moduleName, moduleProperties);
    }

    // zarejestrowanie wszytkich podanych nasluchiwaczy
    iterator = listenersProperties.keySet().iterator();
    // Each listener is built by setListener from its Properties, and a failure there propagates
    // out of the constructor.
    while (iterator.hasNext())
    {
      String listenerName = (String) iterator.next();
      Properties listenerProperties = (Properties) listenersProperties.get(listenerName);

      setListener(listenerName, listenerProperties);
    }

    // load aktywnych sesji z bazy danych
    int loop = 1;
    int amount = 0;
    // Loading stored sessions is retried until it succeeds. Any Throwable is logged as fatal, and
    // after the pause below the load is tried again, so construction blocks for as long as the
    // load keeps failing. An interrupt during the pause is swallowed and the loop goes on.
    while (loop != 0)
      try
      {
        amount = getPalioConnector().loadSessions();
        loop = 0;
      }
      catch (Throwable t)
      {
        Logger.fatal(this, "SessionRefresher - loadActiveSessions, Instance: " + name, t);

        try
        {
          Thread.sleep(1 * 60 * 1000); // 1 min przerwy i powtarzamy proces
        }
        catch (InterruptedException ie) {} ;
      }
    // The refresher thread starts only after sessions are loaded, so its first check runs about a
    // minute after this point, against the loaded set.
    Logger.info(this, "Loaded " + amount + " sessions");

    // wystartowanie weryfikatora stanu sesji
    new SessionsRefresher().start();

    Logger.info(this, "Instance started");
  }

  /**
   * Builds headersQuery by putting a comma before each header value, so the values "Host" and
   * "Referer" give ",Host,Referer". Only the map's values are used, in HashMap order. An empty map
   * gives an empty string, and a null map leaves headersQuery null.
   */
  private void setHeadersQuery()
  {
    // zlozenie nazw naglowkow http w liste poprzedzona przecinkami
    if (requestHeaders != null)
    {
      Iterator i = requestHeaders.values().iterator();
      StringBuffer query = new StringBuffer(512);
      while (i.hasNext())
      {
        query.append(',');
        query.append(i.next());
      }
      headersQuery = query.toString();
    }
  }  

  public ElementByCodeCache getElementByCodeCache()
  {
    return elementByCodeCache;
  }

  /**
   * Returns the context that setCurrent bound to the calling thread, or null if this thread never
   * set one.
   */
  public static Current getCurrent()
  {
    return (Current) _current.get();
  }

  /**
   * Binds a context to the calling thread only. Passing null clears it, as preloadCode does in its
   * finally block.
   */
  public static void setCurrent(Current current)
  {
    _current.set(current);
  }

  public boolean isRestrictExceptions()
  {
    return restrictExceptions;
  }

  public final String getName() { return name; }
  public final String getSID() { return SID; }
  public final MessageDigest getMessageDigest() { return digest; }
  public final Locale getLocale() { return locale; }
  public final TimeZone getTimeZone() { return timeZone; }
  public final String getStringDateFormat() { return stringDateFormat; }
  public final DateFormat getDateFormat() { return dateFormat; }
  public final String getCurrencyThousand() { return currencyThousand; }
  public final String getCurrencyDecimal() { return currencyDecimal; }
  public final int getCurrencyScale() { return currencyScale; }

  public final boolean isSessionCookies() { return sessionCookies; }
  public final boolean isSessionStaticIP() { return sessionStaticIP; }
  /**
   * Returns the internal map itself, not a copy, or null when no headers were configured.
   */
  public final HashMap getRequestHeaders() { return requestHeaders; }
  /**
   * Null when no header map was given; otherwise the comma-prefixed list built by setHeadersQuery.
   */
  public final String getHTTPHeadersQuery() { return headersQuery; }

  public final boolean cacheMedia() { return cacheMedia; }
  public final boolean cacheCode() { return cacheCode; }
  public final boolean cacheRole() { return cacheRole; }
  public final boolean cacheUser() { return cacheUser; }

  public final int runSecure() { return runSecure; }
  public final String runHost() { return runHost; }

  public final int mediaSecure() { return mediaSecure; }
  public final String mediaHost() { return mediaHost; }

  /**
   * Get Name Instance
   * @param name
   * @return instance
   */
  public static Instance getInstance(String name)
  {
    // Looks up the static registry filled by each constructor. An unknown name returns null, and a
    // later instance with the same name replaces the earlier entry.
    return (Instance) instances.get(name);
  }

  /**
   * Get Name Set
   */
  public static Set getInstanceNames()
  {
    // Returns a sorted snapshot, so callers can iterate it without holding the synchronized map's
    // lock.
    return new TreeSet(instances.keySet());
  }
  
  /**
   * Get Module
   * @param name
   * @return
   */
  public final Module getModule(String name) throws PalioException
  {
    // Wraps ModuleManager.getModule so that an unknown name becomes a PalioException carrying the
    // name, instead of a null result.
    Module m = modules.getModule(name);
    if (m != null)
      return m;
    else
      throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
  }

  /**
   * Get Name Listener
   */
  public final Set getListenerNames()
  {
    // Returns a sorted copy of the listener names.
    return new TreeSet(listeners.keySet());
  }

  /**
   * Get listener
   * @param name
   * @return
   */
  public final PalioListener getListener(String name)
  {
    // Returns null for a name that was never registered.
    return (PalioListener) listeners.get(name);
  }

  /**
   * Set listener
   * @param name
   * @param properties
   */
  public final void setListener(String name, Properties properties) throws PalioException
  {
    try
    {
      // The class comes from the "class" property and must be a PalioListener with a public
      // constructor taking (String, Instance, Properties). A missing property makes Class.forName
      // fail and ends in the generic listener error below. A new listener under an existing name
      // replaces the old one in the map.
      Class classz = Class.forName(properties.getProperty("class"));

      if (!PalioListener.class.isAssignableFrom(classz))
        throw new PalioException(Messages.getLabel("Error.WrongListener"));

      listeners.put(name,
                    classz.getConstructor(new Class[] {String.class, Instance.class, Properties.class}).
                    newInstance(new Object[] {name, this, properties}));
    }
    catch (ClassNotFoundException e)
    {
      // A missing class gets its own message. Any other reflective failure, including a
      // constructor that throws, is wrapped together with its cause.
      throw new PalioException(Messages.getLabel("Error.NotFoundListener") + name);
    }
    catch (Exception e)
    {
      throw new PalioException(Messages.getLabel("Error.Listener") + name + ": ", e);
    }
  }

  /**
   * Get Module Manager
   * @return
   */
  public ModuleManager getModuleManager()
  {
    return modules;
  }

  /**
   * Get Listeners
   */
  public final TreeMap getListeners()
  {
    // Returns a TreeMap copy sorted by name, so changes to it do not affect the registered
    // listeners.
    return new TreeMap(listeners);
  }

  /**
   * Get obiekt klienta PALIO
   */
  public final PalioConnectable getPalioConnector()
  {
    // If the palio connector does not implement PalioConnectable, it is treated as a
    // ClusterConnector and unwrapped. That unwrapping happens on every call, so each
    // connector-backed lookup gets the connector the cluster exposes at that moment.
    return palioConnector instanceof PalioConnectable? (PalioConnectable) palioConnector :
         (PalioConnectable) ((ClusterConnector) palioConnector).getConnector();
  }

  /**
   * Get obiekt klienta bazy danych
   */
  public final SQLConnectable getDataConnector()
  {
    // Does the same unwrapping as getPalioConnector, for the data connector. When no "data"
    // connector was configured, this is the palio connector.
    return dataConnector instanceof SQLConnectable? (SQLConnectable) dataConnector :
         (SQLConnectable) ((ClusterConnector) dataConnector).getConnector();
  }

  /**
   * Get Connector
   * @param name
   * @return
   */
  public final Connector getConnector(String name)
  {
    // An unknown name throws an unchecked RuntimeException rather than returning null. A
    // ClusterConnector is unwrapped to the connector it currently exposes.
    Connector connector = (Connector) connectors.get(name);
    if (connector != null)
      if (connector instanceof ClusterConnector)
        return ((ClusterConnector) connector).getConnector();
      else
        return connector;
    else
      throw new RuntimeException(Messages.getLabel("Error.NotFoundConnector") + name);
  }

  /**
   * Get Connectors
   */
  public final Map getConnectors()
  {
    // Returns the live map, including the "data" alias added by the constructor. Entries are
    // stored as configured, so a ClusterConnector appears itself and is not unwrapped.
    return connectors;
  }
  
  public PBuffer getPBuffer() { return pBuffer; }

  /**
   * These are the id-keyed caches, one per element type. Each map is also its own monitor: reads
   * and writes in this class synchronize on the map, except the size reads in getCacheSize.
   */
  private final HashMap PTreeTypes = new HashMap(23);
  private final HashMap PPages = new HashMap(331);
  private final HashMap PObjects = new HashMap(471);
  private final HashMap PMedia = new HashMap(111);
  private final HashMap PMimeTypes = new HashMap(23);
  private final HashMap PRoles = new HashMap();
  /**
   * The role, privilege, region and user caches each have a name-keyed twin here. clear and
   * addToCache keep each twin in step with its id map.
   */
  private final HashMap PRoleNames = new HashMap();
  private final HashMap PPrivs = new HashMap();
  private final HashMap PPrivNames = new HashMap();
  private final HashMap PRegions = new HashMap();
  private final HashMap PRegionNames = new HashMap();
  private final HashMap PUsers = new HashMap(211);
  private final HashMap PUserNames = new HashMap(211);
  /**
   * Holds listeners by name; setListener fills it and close closes every entry.
   */
  private final HashMap listeners = new HashMap();

  private final HashMap connectors;
  /**
   * Holds sessions by id. It is swept every minute by checkSessions, and unlike the other caches
   * it is not private.
   */
  protected final HashMap PSessions = new HashMap(211);

  // obiekty aktualnie pobierane z bazy danych
  private final HashSet askingTreeTypes = new HashSet();
  /**
   * These asking sets hold the keys whose load from the connector is in progress, one set per
   * cache. Each set serves both as the marker and as the monitor that getElement threads wait on.
   */
  private final HashSet askingPages = new HashSet();
  private final HashSet askingObjects = new HashSet();
  private final HashSet askingMedia = new HashSet();
  private final HashSet askingMimeTypes = new HashSet();
  private final HashSet askingRoles = new HashSet();
  private final HashSet askingRoleNames = new HashSet();
  private final HashSet askingPrivs = new HashSet();
  private final HashSet askingPrivNames = new HashSet();
  private final HashSet askingRegions = new HashSet();
  private final HashSet askingRegionNames = new HashSet();
  private final HashSet askingUsers = new HashSet();
  private final HashSet askingUserNames = new HashSet();
  private final HashSet askingSessions = new HashSet();

  private String name;
  private PBuffer pBuffer = new PBuffer();             // Buffer na obiekty PALIO
  private Connector palioConnector;                    // obiekt polaczenia z PALIO
  private Connector dataConnector;                     // obiekt polaczenia z baza danych
  private final ElementByCodeCache elementByCodeCache; //cache kodow do Oids
  private ModuleManager modules;
  /**
   * getPage and getCachedPage use this page id when called with null; it may itself be null.
   */
  private Long defaultPage;
  private int maxAge;
  private boolean pageStatistic;

  // przechowywanie w pamieci obiektow pobranych z bazy danych
  private boolean cacheMedia;
  /**
   * For the getters, cacheCode selects caching of pages, tree types, objects, MIME types and
   * privileges. cacheMedia covers media, cacheRole covers roles and regions, and cacheUser covers
   * users and sessions. With a switch off, the getters pass a null map and read from the connector
   * every time.
   */
  private boolean cacheCode;
  private boolean cacheRole;
  private boolean cacheUser;
  /**
   * This value is only exposed through isRestrictExceptions; nothing in this class branches on it.
   */
  private boolean restrictExceptions;

  // bezpieczenstwo requestow (nie) pochodzacych spod WWW
  private int runSecure;
  private String runHost;

  // bezpieczenstwo serwowania nosnikow
  private int mediaSecure;
  private String mediaHost;

  private final Locale locale;
  private final TimeZone timeZone;
  private final String SID;
  private final MessageDigest digest; // wykorzystywane przy szyfrowaniu hasel

  private final String stringDateFormat;
  private final DateFormat dateFormat;

  private final String currencyDecimal;
  private final String currencyThousand;
  private final int currencyScale;

  /**
   * The inactivity limit in milliseconds, already converted from minutes by the constructor.
   */
  private long sessionTimeOut;
  private boolean sessionCookies;
  private boolean sessionStaticIP;
  private final HashMap requestHeaders;
  /**
   * Stays null unless request headers were configured.
   */
  private String headersQuery;

  private boolean shared;

  /**
   * Pobierz element na podstawie id/klucza/kodu
   */
  public final static int PAGE = 1;
  /**
   * The type codes 1 to 14 select the branch in getElement, addToCache, getCacheSize and both
   * typed clear methods. The *_NAME codes address the name-keyed maps.
   */
  public final static int OBJECT = 2;
  public final static int MEDIA = 3;
  public final static int MIME_TYPE = 4;
  public final static int ROLE = 5;
  public final static int ROLE_NAME = 6;
  public final static int PRIV = 7;
  public final static int PRIV_NAME = 8;
  public final static int REGION = 9;
  public final static int REGION_NAME = 10;
  public final static int USER = 11;
  public final static int USER_NAME = 12;
  public final static int SESSION = 13;
  public final static int TREE_TYPE = 14;

  // Altkualizowana hierarchia uprawnien
  private final HashMap PrivsToRolesHierarchy = new HashMap();

  // uzytkownicy uprawnieni do wzywania metod pomocniczych jPALIO
  private final HashMap adminUsers = new HashMap(1);

  // versioning
  private ConnectableContext versionerSource = new ConnectableContext(VersionerMetaData.getInstance());

  // multinode environment
  private Cluster cluster = null;

  // loggery log4j
  private HashMap loggers;
  /**
   * Returns the log4j logger registered under that name in the constructor's copy, or null for an
   * unknown name.
   */
  public org.apache.log4j.Logger getLogger(String name)
  {
    return (org.apache.log4j.Logger) loggers.get(name);
  }

  /**
   * Pobiera element o wskazanym typie, kluczu lub kodzie
   * @param type
   * @param what
   * @return
   * @throws PalioException
   */
  private Object getElement(int type, Object what) throws PalioException
  {
    // Reads straight from the palio connector and never touches the cache the caller is filling.
    // The exception is that a role, privilege or region (when cacheRole is on) or a user (when
    // cacheUser is on) is also filed under its other key in the twin map. For example, loading
    // role 7 named "admin" puts it into PRoleNames under "admin", while the caller stores it under
    // 7.
    Object o;
    switch (type)
    {
      case PAGE: return getPalioConnector().getPage((Long) what);
      case OBJECT: return getPalioConnector().getObject((Long) what);
      case MEDIA: return getPalioConnector().getMedia((Long) what);
      case MIME_TYPE: return getPalioConnector().getMimeType((Long) what);
      case ROLE:
        o = getPalioConnector().getRole((Long) what);
        if (cacheRole)
          synchronized (PRoleNames)
          {
            PRoleNames.put(((PRole) o).getName(), o);
          }
        return o;
      case ROLE_NAME:
        o = getPalioConnector().getRole((String) what);
        if (cacheRole)
          synchronized (PRoles)
          {
            PRoles.put(((PRole) o).getID(), o);
          }
        return o;
      case PRIV:
        o = getPalioConnector().getPriv((Long) what);
        if (cacheRole)
          synchronized (PPrivNames)
          {
            PPrivNames.put(((PPriv) o).getName(), o);
          }
        return o;
      case PRIV_NAME:
        o = getPalioConnector().getPriv((String) what);
        if (cacheRole)
          synchronized (PPrivs)
          {
            PPrivs.put(((PPriv) o).getID(), o);
          }
        return o;
      case REGION:
        o = getPalioConnector().getRegion((Long) what);
        if (cacheRole)
          synchronized (PRegionNames)
          {
            PRegionNames.put(((PRegion) o).getName(), o);
          }
        return o;
      case REGION_NAME:
        o = getPalioConnector().getRegion((String) what);
        if (cacheRole)
          synchronized (PRegions)
          {
            PRegions.put(((PRegion) o).getID(), o);
          }
        return o;
      case USER:
        o = getPalioConnector().getUser((Long) what);
        if (cacheUser)
          synchronized (PUserNames)
          {
            PUserNames.put(((PUser) o).getName(), o);
          }
        return o;
      case USER_NAME:
        o = getPalioConnector().getUser((String) what);
        if (cacheUser)
          synchronized (PUsers)
          {
            PUsers.put(((PUser) o).getID(), o);
          }
        return o;
      case SESSION:  return getPalioConnector().getSession((Long) what);
      case TREE_TYPE: return getPalioConnector().getTreeType((Long) what);
      // An unknown type code is reported as a PalioException rather than returning null.
      default: throw new PalioException("No such method to execute " + type);
    }
  }


  /**
   * Pobiera element w trybie synchronizowanym i jednoczesnie go cachuje
   * @param cacheMap
   * @param asking
   * @param type
   * @param what
   * @return
   * @throws PalioException
   */
  private Object getElement(final HashMap cacheMap, final HashSet asking,
                            final int type, final Object what) throws PalioException
  {
    // Loads each key at most once at a time per cache. On a miss, if another thread is already
    // loading the same key, this thread waits until the key leaves the asking set and then rereads
    // the cache; otherwise it marks the key and loads it. The finally block clears the mark and
    // wakes all waiters even when the load throws, and a waiter that still finds nothing then
    // loads the key itself.
    Object obj;
    
    if (cacheMap != null)
    {
      synchronized (cacheMap)
      {
        obj = cacheMap.get(what);
      }
    
      if (obj == null)
      {
        // ktos dla tego elementu wykonuje operacje ladowania obiektu
        // musimy na niego zaczekac
        boolean wait;
        // The containment test and the add happen under one lock on asking, so two threads that
        // miss the same key cannot both decide to load it.
        synchronized (asking)
        {
          wait = asking.contains(what);
          if (wait)
          {
            while (wait)
            {
              try
              {
                // wait releases the lock on asking so the loading thread can remove its mark. The
                // loop checks again because a wakeup may concern a different key or be spurious,
                // and interrupts are ignored.
                asking.wait();
              }
              catch (InterruptedException ie) {}
              wait = asking.contains(what);
            }
            // the other thread has loaded it into the cache
            synchronized (cacheMap)
            {
              obj = cacheMap.get(what);
            }
          }
          if (obj == null)
            asking.add(what);
        }
        
        if (obj == null)
        {
          try
          {
            // The connector call runs outside both locks, so loads of different keys proceed in
            // parallel. Whatever comes back, including a String, is stored under the key.
            obj = getElement(type, what);
            synchronized (cacheMap)
            {
              cacheMap.put(what, obj);
            }
          }
          finally
          {
            synchronized(asking)
            {
              asking.remove(what);
              asking.notifyAll();
            }
          }
        }
      }
    }
    else
      obj = getElement(type, what);
    
    // A String result is treated as an error message. Because it was cached like an element, later
    // lookups of the same key throw the same PalioException without asking the connector again,
    // until the entry is cleared.
    if (obj instanceof String)
      throw new PalioException((String) obj, what);
    else
      return obj;
  }    


  /**
   * Pobiera element znajdujacy sie juz w cache
   * @param cacheMap
   * @param what
   * @return
   */
  private Object getCachedElement(final HashMap cacheMap, final Object what)
  {
    // Never contacts the connector. It returns null when caching is off, when the key is absent,
    // or when the cached value is a String error marker, so callers cannot tell these cases apart.
    if (cacheMap == null)
      return null;

    Object obj;
    
    synchronized (cacheMap)
    {
      obj = cacheMap.get(what);
    }

    if (obj instanceof String)
      return null;
    else
      return obj;
  }  


  /**
   * Get Default Page ID
   * @return
   */
  public final Long getDefaultPageID()
  { 
    return defaultPage;
  }
  
  public final boolean isPageStatistic() { return pageStatistic; }
  public final int getMaxAge() { return maxAge; }

  public final PPage getPage(Long id) throws PalioException
  {
    // A null id means the default page. If defaultPage is also null, the null key is passed on to
    // the cache lookup and the connector.
    if (id == null)
      id = defaultPage;
    return (PPage) getElement(cacheCode? PPages : null, askingPages, PAGE, id);
  }

  /**
   * Is Page Exist (cache)
   * @param pageID
   * @return
   */
  public final PPage getCachedPage(Long id)
  {
    // Applies the same default-page substitution as getPage, but consults only the cache.
    if (id == null)
      id = defaultPage;
    return (PPage) getCachedElement(cacheCode? PPages : null, id);
  }
  
  /**
   * Get TreeType
   * @param TreeTypeID
   * @return
   * @throws PalioException
   */
  public final PTreeType getTreeType(Long id) throws PalioException
  {
    // Tree types share the cacheCode switch with pages and objects.
    return (PTreeType) getElement(cacheCode? PTreeTypes : null, askingTreeTypes, TREE_TYPE, id);
  }

  /**
   * Get Objects
   * @param objectID
   * @return
   * @throws PalioException
   */
  public final PObject getObject(Long id) throws PalioException
  {
    return (PObject) getElement(cacheCode? PObjects : null, askingObjects, OBJECT, id);
  }

  /**
   * Get Media
   * @param mediaID
   * @return
   * @throws PalioException
   */
  public final PMedia getMedia(Long id) throws PalioException
  {
    // Media are the only element type controlled by cacheMedia.
    return (PMedia) getElement(cacheMedia? PMedia : null, askingMedia, MEDIA, id);
  }

  /**
   * Get MimeType
   * @param mimeTypeID
   * @return
   * @throws PalioException
   */
  public final PMimeType getMimeType(Long id) throws PalioException
  {
    return (PMimeType) getElement(cacheCode? PMimeTypes : null, askingMimeTypes, MIME_TYPE, id);
  }

  /**
   * Get Role
   * @param RoleID
   * @return
   * @throws PalioException
   */
  public final PRole getRole(Long id) throws PalioException
  {
    // Looks roles up by id in PRoles. A miss that loads from the connector also files the role
    // under its name in PRoleNames.
    return (PRole) getElement(cacheRole? PRoles : null, askingRoles, ROLE, id);
  }

  /**
   * Get Role (cache)
   * @param RoleID
   * @return
   */
  public final PRole getCachedRole(Long id)
  {
    return (PRole) getCachedElement(cacheRole? PRoles : null, id);
  }

  /**
   * Get Role
   * @param RoleName
   * @return
   * @throws PalioException
   */
  public final PRole getRole(String name) throws PalioException
  {
    // Name lookups use the separate PRoleNames map and askingRoleNames set, so a load by name and
    // a load by id of the same role do not wait on each other.
    return (PRole) getElement(cacheRole? PRoleNames : null, askingRoleNames,
                              ROLE_NAME, name);
  }

  /**
   * Get Priv
   * @param PrivID
   * @return
   * @throws PalioException
   */
  public final PPriv getPriv(Long id) throws PalioException
  {
    // Whether PPrivs is used here depends on cacheCode, while the name twin written during a load
    // depends on cacheRole.
    return (PPriv) getElement(cacheCode? PPrivs : null, askingPrivs, PRIV, id);
  }

  /**
   * Get Priv
   * @param PrivName
   * @return
   * @throws PalioException
   */
  public final PPriv getPriv(String name) throws PalioException
  {
    return (PPriv) getElement(cacheCode? PPrivNames: null, askingPrivNames,
                              PRIV_NAME, name);
  }

  /**
   * Get Region
   * @param RegionID
   * @return
   * @throws PalioException
   */
  public final PRegion getRegion(Long id) throws PalioException
  {
    // Regions follow the role switch, cacheRole.
    return (PRegion) getElement(cacheRole? PRegions : null, askingRegions, REGION, id);
  }

  /**
   * Get Region
   * @param RegionName
   * @return
   * @throws PalioException
   */
  public final PRegion getRegion(String name) throws PalioException
  {
    return (PRegion) getElement(cacheRole? PRegionNames : null, askingRegionNames,
                                REGION_NAME, name);
  }

  /**
   * Get User
   * @param UserID
   * @return obiekt klasy PUser
   * @throws PalioException
   */
  public final PUser getUser(Long id) throws PalioException
  {
    // Looks users up by id. With cacheUser on, checkUsers later evicts any user whose session
    // count is zero.
    return (PUser) getElement(cacheUser? PUsers : null, askingUsers,
                              USER, id);
  }  
  
  /**
   * Get User
   * @param UserID
   * @return
   */
  public final PUser getCachedUser(Long id)
  {
    return (PUser) getCachedElement(cacheUser? PUsers : null, id);
  }  

  /**
   * Get User
   * @param UserLogin
   * @return
   * @throws PalioException
   */
  public final PUser getUser(String name) throws PalioException
  {
    // Looks users up by login name through PUserNames. login calls this method, so with cacheUser
    // on a repeated login reuses the cached PUser.
    return (PUser) getElement(cacheUser? PUserNames : null, askingUserNames,
                              USER_NAME, name);
  }

  /**
   * Get Session
   * @param sessionID
   * @return
   * @throws PalioException
   */
  public final PSession getSession(Long id) throws PalioException
  {
    // Throws PalioException when the connector reports an error for the id. The two-argument form
    // returns null instead.
    return (PSession) getElement(cacheUser? PSessions : null, askingSessions,
                                 SESSION, id);
  }  
  
  /**
   * Get Session
   * @param sessionID
   * @param key
   * @return
   */
  public final PSession getSession(Long id, String key)
  {
    try
    {
      // A session is returned only if it exists, is alive and its key equals the given one. A null
      // key therefore yields null, because equals(null) is false.
      PSession s = (PSession) getElement(cacheUser? PSessions : null, askingSessions,
                                 SESSION, id);
      if ((s == null) || !s.isAlive() || !s.getKey().equals(key))
        return null;
      
      return s;
    }
    catch (PalioException pe)
    {
      // Lookup errors are logged at debug level only and reach the caller as null, the same result
      // as a wrong key.
      Logger.debug(this, new StringBuffer(128).append("getSession id: ").append(id).toString(), pe);
      return null;
    }
  }

  /**
   * Get Session (cache)
   * @param sessionID
   * @return
   */
  public final PSession getCachedSession(Long id)
  {
    return (PSession) getCachedElement(cacheUser? PSessions : null, id);
  }  
  
  public final boolean isShared() { return shared; }

  /**
   * Put element to instance
   * @param type
   * @param object 
   * @param id
   * @param key
   */
  public void addToCache(int type, Object object, Long id, String key) throws PalioException
  {
    // Stores an element fetched elsewhere under both its id and its name, for the four named
    // types; with that type's cache switch off, nothing is stored. The two maps are locked one
    // after the other, never together, so a reader may briefly see the id entry without the name
    // entry.
    switch (type)
    {
      case ROLE:
        if (cacheRole)
        {
          synchronized (PRoles)
          {
            PRoles.put(id, object);
          }
          synchronized (PRoleNames)
          {
            PRoleNames.put(key, object);
          }
        }
        break;
      case PRIV:
        if (cacheRole)
        {
          synchronized (PPrivs)
          {
            PPrivs.put(id, object);
          }
          synchronized (PPrivNames)
          {
            PPrivNames.put(key, object);
          }
        }
        break;
      case REGION:
        if (cacheRole)
        {
          synchronized (PRegions)
          {
            PRegions.put(id, object);
          }
          synchronized (PRegionNames)
          {
            PRegionNames.put(key, object);
          }
        }
        break;
      case USER:
        if (cacheUser)
        {
          synchronized (PUsers)
          {
            PUsers.put(id, object);
          }
          synchronized (PUserNames)
          {
            PUserNames.put(key, object);
          }
        }
        break;
      // Types without a name twin belong to the three-argument form, and the *_NAME codes are
      // accepted by neither overload.
      default: throw new PalioException("No such named cache type " + type);
    }
  }  
  
  /**
   * Put element to instance
   * @param type
   * @param object 
   * @param id
   */
  public void addToCache(int type, Object object, Long id) throws PalioException
  {
    // This id-only variant covers pages, objects, media, MIME types and sessions. Tree types are
    // not accepted and end in the exception below.
    switch (type)
    {
      case PAGE:
        if (cacheCode)
          synchronized (PPages)
          {
            PPages.put(id, object);
          }
        break;
      case OBJECT:
        if (cacheCode)
          synchronized (PObjects)
          {
            PObjects.put(id, object);
          }
        break;
      case MEDIA:
        if (cacheMedia)
          synchronized (PMedia)
          {
            PMedia.put(id, object);
          }
        break;
      case MIME_TYPE:
        if (cacheCode)
          synchronized (PMimeTypes)
          {
            PMimeTypes.put(id, object);
          }
        break;
      case SESSION:
        if (cacheUser)
          synchronized (PSessions)
          {
            PSessions.put(id, object);
          }
        break;
      default: throw new PalioException("No such cache type " + type);
    }
  }    

  public final LinkedList getActiveSessions()
  {
    // Builds a new list of the sessions that report isAlive, under the PSessions lock so the map
    // is not modified while it is walked. The list is a snapshot.
    LinkedList sessions = new LinkedList();

    synchronized(PSessions)
    {
      Collection collection = PSessions.values();
      if (collection == null)
        return sessions;

      Iterator iterator = collection.iterator();
      while (iterator.hasNext())
      {
        PSession session = (PSession) iterator.next();
        if (session.isAlive())
          sessions.add(session);
      }
      
      return sessions;
    }
  }

  /**
   * Get Max Inactive Time
   * @return
   */
  public final long getMaxInactiveTime()
  {
    return sessionTimeOut;
  }

  /**
   * Zwraca ilosc obiektow w cache
   * @param type (PAGE, OBJECT, MEDIA, MIME_TYPE, ROLE, ROLE_NAME, PRIV, PRIV_NAME,
   * REGION, REGION_NAME, USER, USER_NAME, SESSION, TREE_TYPE)
   * @return
   */
  public final int getCacheSize(int type)
  {
    // Sizes are read without taking the map locks, so the figure may be stale while other threads
    // update a cache. A result of -1 marks an unknown type code.
    switch (type)
    {
      case PAGE: return PPages.size();       
      case OBJECT: return PObjects.size();
      case MEDIA: return PMedia.size();
      case MIME_TYPE: return PMimeTypes.size();
      case ROLE: return PRoles.size();
      case ROLE_NAME: return PRoleNames.size();
      case PRIV: return PPrivs.size();
      case PRIV_NAME: return PPrivNames.size();
      case REGION: return PRegions.size();
      case REGION_NAME: return PRegionNames.size();
      case USER: return PUsers.size();
      case USER_NAME: return PUserNames.size();
      case SESSION: return PSessions.size();
      case TREE_TYPE: return PTreeTypes.size();
      default: return -1;
    }
  }
  
  /**
   * Zamkniecie wszystkich konektorow i listenerow
   */
  public final void close()
  {
    // A connector stored under two names, as the palio connector is when no data connector was
    // given, receives close once per name. Listeners are closed after all connectors.
    for (Connector connector : (Collection<Connector>) connectors.values())
    {
      connector.close();
    }
    for (PalioListener listener : (Collection<PalioListener>) listeners.values())
    {
      listener.close();
    }
  }

  /**
   * Clear all
   */
  public final void clear()
  {
    // Empties the code, media, role, privilege and region caches together with their name twins.
    // Users and sessions are left in place, and each map is locked only while it is being cleared.
    synchronized (PObjects)
    {
      PObjects.clear();
    }
    synchronized (PPages)
    {
      PPages.clear();
    }
    synchronized (PMedia)
    {
      PMedia.clear();
    }
    synchronized (PMimeTypes)
    {
      PMimeTypes.clear();
    }
    synchronized (PRoles)
    {
      PRoles.clear();
    }
    synchronized (PRoleNames)
    {
      PRoleNames.clear();
    }
    synchronized (PPrivs)
    {
      PPrivs.clear();
    }
    synchronized (PPrivNames)
    {
      PPrivNames.clear();
    }
    synchronized (PRegions)
    {
      PRegions.clear();
    }
    synchronized (PRegionNames)
    {
      PRegionNames.clear();
    }
    synchronized (PTreeTypes)
    {
      PTreeTypes.clear();
    }
  }
  
  /**
   * Clear one object (or all when id is null)
   */
  private void clear(HashMap map, HashMap mapName, Long id)
  {
    // Removes one named element by id, then removes its name entry using the name of the removed
    // element, so both maps stay in step; values must be PNamedElement. If the id is not cached,
    // the name map is left untouched. A null id clears both maps entirely.
    if (id != null)
    {
      PNamedElement e;
      synchronized (map)
      {
        e = (PNamedElement) map.remove(id);
      }
      if (e != null)
        synchronized (mapName)
        {
          mapName.remove(e.getName());
        }
    }
    else
    {
      synchronized (map)
      {
        map.clear();
      }
      synchronized (mapName)
      {
        mapName.clear();
      }
    }
  }
  
  /**
   * Clear given objects
   */
  private void clear(HashMap map, HashMap mapName, Collection ids)
  {
    // Removes all given ids under one lock on the id map and collects the removed elements, then
    // removes their names under one lock on the name map. Ids not in the cache are skipped; for
    // example, ids [4, 9] with only 4 cached remove 4 and its name.
    ArrayList elements = new ArrayList(ids.size());
    
    synchronized (map)
    {
      for (Iterator i = ids.iterator(); i.hasNext(); )
      {
        PNamedElement e = (PNamedElement) map.remove(i.next());
        if (e != null)
          elements.add(e);
      }
    }
    
    if (!elements.isEmpty())
      synchronized (mapName)
      {
        for (Iterator i = elements.iterator(); i.hasNext(); )
        {
          mapName.remove(((PNamedElement) i.next()).getName());
        }
      }
  }
  
  /**
   * Clear
   * @param type
   * @param id
   */
  public final void clear(int type, Long id)
  {
    // A null id clears the whole cache for that type, except for sessions, where null does
    // nothing. Named types go through the paired helper so their name twins are cleared too.
    // *_NAME codes and unknown codes fall through the switch and change nothing.
    switch (type)
    {
      case PAGE:
        synchronized (PPages)
        {
          if (id != null)
            PPages.remove(id);
          else
            PPages.clear();
        }
        break;
      case OBJECT:
        synchronized (PObjects)
        {
          if (id != null)
            PObjects.remove(id);
          else
            PObjects.clear();
        }
        break;
      case MEDIA:
        synchronized (PMedia)
        {
          if (id != null)
            PMedia.remove(id);
          else
            PMedia.clear();
        }
        break;
      case MIME_TYPE:
        synchronized (PMimeTypes)
        {
          if (id != null)
            PMimeTypes.remove(id);
          else
            PMimeTypes.clear();
        }
        break;
      case ROLE: clear(PRoles, PRoleNames, id); break;
      case PRIV: clear(PPrivs, PPrivNames, id); break;
      case REGION: clear(PRegions, PRegionNames, id); break;
      case USER: clear(PUsers, PUserNames, id); break;
      case SESSION: 
        synchronized (PSessions)
        {
          if (id != null)
            PSessions.remove(id);
        }
        break;
      case TREE_TYPE:
        synchronized (PTreeTypes)
        {
          if (id != null)
            PTreeTypes.remove(id);
          else
            PTreeTypes.clear();
        }
    }
  }

  /**
   * Clear
   * @param type
   * @param ids
   */
  public final void clear(int type, Collection ids)
  {
    // This is the bulk form of clear(int, Long): every id in the collection is removed under a
    // single lock per map. The collection must be non-null, and an empty one changes nothing.
    switch (type)
    {
      case PAGE:
        synchronized (PPages)
        {
          Iterator i = ids.iterator();
          while (i.hasNext())
          {
            PPages.remove(i.next());
          }
        }
        break;
      case OBJECT:
        synchronized (PObjects)
        {
          Iterator i = ids.iterator();
          while (i.hasNext())
          {
            PObjects.remove(i.next());
          }
        }
        break;
      case MEDIA:
        synchronized (PMedia)
        {
          Iterator i = ids.iterator();
          while (i.hasNext())
          {
            PMedia.remove(i.next());
          }
        }
        break;
      case MIME_TYPE:
        synchronized (PMimeTypes)
        {
          Iterator i = ids.iterator();
          while (i.hasNext())
          {
            PMimeTypes.remove(i.next());
          }
        }
        break;
      case ROLE: clear(PRoles, PRoleNames, ids); break;
      case PRIV: clear(PPrivs, PPrivNames, ids); break;
      case REGION: clear(PRegions, PRegionNames, ids); break;
      case USER: clear(PUsers, PUserNames, ids); break;
      case SESSION: 
        synchronized (PSessions)
        {
          Iterator i = ids.iterator();
          while (i.hasNext())
          {
            PSessions.remove(i.next());
          }
        }
        break;
      case TREE_TYPE:
        synchronized (PTreeTypes)
        {
          Iterator i = ids.iterator();
          while (i.hasNext())
          {
            PTreeTypes.remove(i.next());
          }
        }
    }
  }

  /**
   * Login
   * @param user
   * @param password
   * @param clientIP
   * @param data
   * @param session
   */
  public final PSession login(String user, String password, String clientIP, HashMap data,
    PSession session) throws PalioException 
  {
    // Finds the user by login through getUser. An unknown login surfaces as a PalioException whose
    // message is replaced by "BadLogin" before it is rethrown.
    PUser u;
    try
    {
      u = getUser(user);
    }
    catch (PalioException pe)
    {
      pe.setMessage("BadLogin");
      throw pe;
    }
    // PUser.login receives the password, client IP, data and current session. When it returns
    // null, the session passed in is returned unchanged.
    PSession _session = u.login(password, clientIP, data, session);
    return _session != null? _session : session;
  }

  /**
   * Check Sessions
   * Usuwa martwe sesje z cache i wylogowuje sesje, ktorych czas bezczynnosci minal
   * @throws PalioException
   */
  public void checkSessions() throws PalioException
  {
    // Sweeps PSessions under its lock: null entries and sessions that are no longer alive are
    // removed, while timed-out ones are only collected. Their logout runs after the lock is
    // released, so the lock is not held during each logout.
    LinkedList sessions = new LinkedList();

    // sesje logouts
    synchronized(PSessions)
    {
      Iterator i = PSessions.values().iterator();
      PSession session;
      while (i.hasNext())
      {
        session = (PSession) i.next();
        if (session == null)
        {
          // Removal must go through the iterator, because removing from the map directly during
          // iteration would raise ConcurrentModificationException.
          i.remove();
          Logger.fatal("Found null session, Instance: " + name);
        }
        else if (!session.isAlive())
        {
          i.remove();
        }
        else if (session.isTimeOut())
        {
          sessions.add(session);
        }
      }
    }

    Iterator i = sessions.iterator();
    while (i.hasNext())
    { 
      ((PSession) i.next()).logout();
    }
  }

  /**
   * Check users
   */
  public void checkUsers()
  {
    // Evicts cached users that report zero sessions, together with their name entries. PUserNames
    // is locked while PUsers is held, so any other code that takes both locks must use the same
    // order to avoid deadlock.
    synchronized(PUsers)
    {
      Iterator iterator = PUsers.values().iterator();
      PUser user;
      while (iterator.hasNext())
      {
        user = (PUser) iterator.next();
        if (user == null)
        {
          iterator.remove();
          Logger.fatal("Found null user, Instance: " + name);
        }
        else if (user.getSessionsCount() == 0)
        {
          iterator.remove();
          synchronized(PUserNames)
          {
            PUserNames.remove(user.getName());
          }
        }
      }
    }
  }

  /**
   * Rebuild hierarchy
   */  
  public void rebuildPrivsToRolesHierarchy() throws PalioException
  {
    // Rebuilds the map from privilege id to the role ids that grant it, each role listed with its
    // ancestors. For example, roles 3 and 4, both with parent 1 and both holding privilege 10,
    // give 10 → [3, 1], then the CollectionUtils.sum of that list and [4, 1]. The lock is held
    // through every connector call, so readers in getPrivRolesHierarchy wait for the whole
    // rebuild.
    synchronized(PrivsToRolesHierarchy)
    {
      PrivsToRolesHierarchy.clear();
      
      Iterator ri = getPalioConnector().getAllRoles().iterator();
      
      while (ri.hasNext())
      {
        PRole role = (PRole) ri.next();
        // getRoleHierarchy loads roles through getRole, so a rebuild can fill the role cache as a
        // side effect.
        LinkedList roleHierarchy = getRoleHierarchy(role.getID());
        Iterator pi = role.getPrivsIterator();
        
        while (pi.hasNext())
        {
          Long privID = (Long) pi.next();
          
          // The first role granting a privilege stores its own hierarchy list, and one role's list
          // object may be shared by several privilege entries. Callers of getPrivRolesHierarchy
          // should therefore not modify the returned list.
          if (!PrivsToRolesHierarchy.keySet().contains(privID))
            PrivsToRolesHierarchy.put(privID, roleHierarchy);
          else
          {
            LinkedList sum = new LinkedList(CollectionUtils.sum(
              (Collection) PrivsToRolesHierarchy.get(privID), roleHierarchy));
            PrivsToRolesHierarchy.put(privID, sum);
          }
        }
      }
    }
  }
  
  public void clearPrivsToRolesHierarchy()
  {
    // After clearing, the next getPrivRolesHierarchy call rebuilds the map.
    synchronized(PrivsToRolesHierarchy)
    {
      PrivsToRolesHierarchy.clear();
    }
  }

  /**
   * Get roles that has that priv id
   * @param privID
   * @return
   */
  public LinkedList getPrivRolesHierarchy(Long privID) throws PalioException
  {
    // Rebuilds lazily when the map is empty, then returns the stored list, or null for a privilege
    // that no role grants. The rebuild takes the same lock, and the reentrant monitor lets it run
    // inside this block.
    synchronized(PrivsToRolesHierarchy)
    {
      if (PrivsToRolesHierarchy.isEmpty())
        rebuildPrivsToRolesHierarchy();
      
      return (LinkedList) PrivsToRolesHierarchy.get(privID);
    }
  }
  

  /**
   * Get hierarchy of iven role
   * @param roleID
   * @return
   * @throws PalioException
   */
  public LinkedList getRoleHierarchy(Long roleID) throws PalioException
  {
    // Walks parent links upward through getRole, so each step may hit the role cache or the
    // connector. For example, role 5 with parent 2, whose parent is null, yields [5, 2]: the given
    // role first, the root last.
    LinkedList roles = new LinkedList();
    roles.add(roleID);
    roleID = getRole(roleID).getParentID();
    while (roleID != null)
    {
      roles.add(roleID);
      roleID = getRole(roleID).getParentID();
    }

    return roles;
  }
  
  /**
   * Put elements into cache
   * @param map
   * @param elements
   */
  private void putElementsToCache(HashMap map, Collection elements)
  {
    // Files each element under its getID(). Elements must be PElement instances, and an element
    // already cached under the same id is replaced.
    synchronized(map)
    {
      for (Iterator i = elements.iterator(); i.hasNext(); )
      {
        PElement o = (PElement) i.next();
        map.put(o.getID(), o);
      }
    }
  }
  
  /**
   * Pobiera i buduje cache kodu
   */
  public void preloadCode() throws PalioException
  {
    // Roles are cached before rebuildPrivsToRolesHierarchy, so with cacheRole on the parent walks
    // can be served from PRoles. Objects are cached before compilation starts. The maps are filled
    // even when the matching cache switch is off, though the getters then ignore them.
    putElementsToCache(PPages, getPalioConnector().getAllPages());
    putElementsToCache(PRoles, getPalioConnector().getAllRoles());
    getElementByCodeCache().preload(TREE_TYPE);
    getElementByCodeCache().preload(OBJECT);
    getElementByCodeCache().preload(PAGE);
    rebuildPrivsToRolesHierarchy();
    putElementsToCache(PPrivs, getPalioConnector().getAllPrivs());
    Collection objects = getPalioConnector().getAllObjects();
    putElementsToCache(PObjects, objects);
    // Compilation runs with a fresh Current bound to this thread, and each object gets its own
    // execution context. A failing object is logged and skipped, and the finally block unbinds the
    // context even when an unchecked error ends the loop.
    Current current = new Current(this);
    setCurrent(current);
    try
    {
      for (Iterator i = objects.iterator(); i.hasNext(); )
      {
        PObject obj = (PObject) i.next();
        try
        {
          current.setObjectExecutionContext(new ObjectExecutionContext(obj, null));
          obj.precompile();
        }
        catch (PalioException pe)
        {
          Logger.error(this, "Error during object compilation in preload mode (id = " +
                             obj.getID() + ", code = " + obj.getCode() + "): ", pe);
        }        
      }
    }
    finally
    {
      setCurrent(null);
    }
  }

  /**
   * Pobiera i buduje cache mediow
   */
  public void preloadMedia() throws PalioException
  {
    // Fills PMedia with every media element and preloads the code lookup for media, whatever the
    // value of cacheMedia.
    putElementsToCache(PMedia, getPalioConnector().getAllMedia());
    getElementByCodeCache().preload(MEDIA);
  }  
  
  /**
   * Rejestruje administracyjnego uzytkownika
   * @param user
   * @param password
   */
  public void registerAdmin(String user, String password)
  {
    synchronized (adminUsers)
    {
      // Stores or replaces the password for this user name, under the map's own lock.
      adminUsers.put(user, password);
    }
  }
  
  /**
   * Sprawdza uprawnienie uzytkownika do wywolywania metod administracyjnych
   * @param user
   * @param password
   * @return
   */
  public boolean isAdminUser(String user, String password)
  {
    synchronized (adminUsers)
    {
      // Returns true only for a registered name whose stored password is String.equals to the
      // given one. An unregistered name returns false without any comparison.
      if (!adminUsers.containsKey(user))
        return false;
      String adminPassword = (String) adminUsers.get(user);
      return adminPassword.equals(password);
    }
  }

  /**
   * Powoduje zarejestrowanie aktywnego kontekstu, z ktorego mogaz byc wyciagniety kontekst
   * instancji
   */
  public void registerVersionSource(OmeaContext context)
  {
    // A single connection is expected. The assertion is checked only when assertions are enabled;
    // otherwise connect is simply called again.
    assert !versionerSource.isConnected();
    versionerSource.connect(context);
  }
  
  /**
   * Zwraca kontekst pozwalajacy dostac sie instancji
   * @return
   */
  public OmeaContext getVersionerSource()
  {
    return versionerSource;
  }

  public void setupCluster(int nodeID, String identifier)
  {
    // setupCluster is meant to run once. cluster stays null until it does, so addClusterServer and
    // getCluster depend on it having run.
    assert cluster == null;
    cluster = new Cluster(this, nodeID, identifier);
  }
  
  public void addClusterServer(String host, int port)
  {
    // Requires setupCluster to have run first, since cluster is null before that.
    cluster.getDispatcher().addServer(host, port);
  }
  
  public Cluster getCluster()
  {
    return cluster;
  }

  /**
   * Watek co minute sprawdzajacy stan sesji i uzytkownikow
   */
  private class SessionsRefresher extends Thread
  {
    public SessionsRefresher()
    {
      // As a daemon, this thread does not keep the JVM alive. Its name includes the instance name,
      // which tells apart the refreshers of several instances.
      super("jPALIO - " + name + " - Sessions Refresher");
      setDaemon(true);
    }

    public void run()
    {
      // Loops for the life of the JVM: it waits a minute, checks sessions, then checks users. Any
      // Throwable is logged and the loop continues, and an interrupt only cuts the pause short.
      while (true)
        try
        {
          try
          {
            sleep(60000L);
          }
          catch (InterruptedException ie) { };

          checkSessions(); // uaktualnianie stanu sesji
          checkUsers();    // usuwanie uzytkownikow nie posiadajacych sesji
        }
        catch (Throwable t)
        {
          Logger.fatal("SessionRefresher, Instance: " + name, t);
          // Catch exceptions and errors from checking sessions. Don't stop checking sessions.
        }
    }
  }
}
