package palio;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import palio.config.InstancesConfiguration;
import palio.connectors.PalioConnectable;

/**
 * The instance "test" on the local PostgreSQL repository, started as the server starts
 * instances (InstancesConfiguration), and helpers to run objects in it.
 * Test rows use IDs from 990000 on.
 */
public final class TestInstance
{
  /**
   * Overridden by the system property palio.test.url; PeerConnectorsTest builds its own instance
   * on the same database URL.
   */
  public static final String URL = System.getProperty("palio.test.url", "jdbc:postgresql://localhost:5432/palio");
  public static final String CONFIG =
    "<instance>"
    + "<connector name=\"palio\" url=\"" + URL + "\"><user>palio</user><password>palio</password></connector>"
    + "<session timeout=\"1\"/>"
    + "<admin user=\"adm\" password=\"adm-pw\"/>"
    + "</instance>";

  /**
   * Started once and shared by every test class in the JVM; get() is synchronized so only one
   * caller starts it.
   */
  private static Instance instance;

  public static synchronized Instance get() throws Exception
  {
    if (instance == null)
    {
      instance = start("test", CONFIG);
      // the instance is registered while it starts; the admin is registered after it has started
      for (int i = 0; i < 300 && !instance.isAdminUser("adm", "adm-pw"); i++)
        Thread.sleep(100);
    }
    return instance;
  }

  /**
   * Starts an instance from its configuration document and waits until it is registered
   */
  public static Instance start(String name, String config) throws Exception
  {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(config.getBytes("UTF-8"))).getDocumentElement();
    InstancesConfiguration.startInstanceFromDOM(root, name, "test");
    // Same 30 s limit; if the instance never registers, null is returned.
    for (int i = 0; i < 300 && Instance.getInstance(name) == null; i++)
      Thread.sleep(100);
    return Instance.getInstance(name);
  }

  public static PalioConnectable db() throws Exception
  {
    return get().getPalioConnector();
  }

  /**
   * Stores the object (replacing the one with that ID) and drops it from the caches
   */
  public static void putObject(long id, String code, String tag) throws Exception
  {
    Instance inst = get();
    // Also removes a row holding this code under another ID, so a lookup by code finds only the
    // new row.
    db().write("delete from P_OBJECTS where ID=? or CODE=?", new Object[] {Long.valueOf(id), code});
    db().write("insert into P_OBJECTS (ID, NAME, CODE, TAG, COMPRESSION) values (?, ?, ?, ?, 'N')",
               new Object[] {Long.valueOf(id), code, code, tag});
    // Both caches must drop the object: one by ID, one by code. Otherwise an earlier compiled
    // version keeps running.
    inst.clear(Instance.OBJECT, Long.valueOf(id));
    inst.getElementByCodeCache().clearCache(Instance.OBJECT, java.util.Collections.singleton(Long.valueOf(id)));
  }

  /**
   * Removes the test objects (IDs 990000-990999)
   */
  public static void removeObjects() throws Exception
  {
    db().write("delete from P_OBJECTS where ID between 990000 and 990999");
    get().clear(Instance.OBJECT, (Long) null);
  }

  /**
   * Executes the object under a new Current and returns what it wrote
   */
  public static String run(long id, Object[] args) throws Exception
  {
    Current current = new Current(get());
    StringWriter out = new StringWriter();
    current.setWriter(new PrintWriter(out));
    // The object runs against the Current of this thread. The finally block unsets it even when
    // execute throws, so the next test starts without one.
    Instance.setCurrent(current);
    try
    {
      get().getObject(Long.valueOf(id)).execute(args);
    }
    finally
    {
      Instance.setCurrent(null);
    }
    // Flushed so that everything the object printed is in out before it is read.
    current.getWriter().flush();
    return out.toString();
  }

  public static String run(long id, String tag) throws Exception
  {
    // The code TEST_<id> is the one shown in compilation error messages.
    putObject(id, "TEST_" + id, tag);
    return run(id, (Object[]) null);
  }
}
