/*
 * Runs SQL through the test instance's database connector and through a second connector built
 * from the same URL and login. It checks how numeric columns come back, that a paged read stores
 * the count of all rows in a named parameter of the thread's Current, that a stored object keeps
 * its code and compression flag, and that closing the second connector ends the threads named
 * after it. After all tests the object rows in the test range are deleted and the instance's
 * object cache is cleared.
 */
package palio.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import palio.Current;
import palio.Instance;
import palio.TestInstance;
import palio.pelements.PObject;

/**
 * The PostgreSQL connector of the test instance (rows 991200-991399) and SQL connectors made from their settings.
 */
class SQLConnectorTest
{
  @AfterAll
  static void removeObjects() throws Exception
  {
    TestInstance.db().write("delete from P_OBJECTS where ID between 991200 and 991399");
    TestInstance.get().clear(Instance.OBJECT, (Long) null);
  }

  @Test
  void numericsAndAllRowsCounted() throws Exception
  {
    // A numeric with a fraction, or one beyond the range of a long, comes back as BigDecimal,
    // while 7 comes back as a Long.
    assertArrayEquals(new Object[] {new BigDecimal("1.5"), new BigDecimal("12345678901234567890123"), 7L},
      TestInstance.db().readLine("select 1.5::numeric, 12345678901234567890123::numeric, 7::numeric"));
    Current current = new Current(TestInstance.get());
    Instance.setCurrent(current);
    try
    {
      // Reading from 1 with Integer.MAX_VALUE as the limit returns both rows, and the connector
      // stores the count of all rows, 2, under n in the current.
      assertEquals(2, TestInstance.db().read("select 1 union all select 2", 1L, Integer.MAX_VALUE, "n").size());
      assertArrayEquals(new Object[] {2L}, current.getParam("n"));
    }
    finally
    {
      Instance.setCurrent(null);
    }
  }

  @Test
  void storedObjectKeepsItsCode() throws Exception
  {
    PalioConnectable db = TestInstance.db();
    db.putObject(new PObject(TestInstance.get(), 991202L, null, null, null, "Put", "tag", null, "TEST_PUT", true));
    assertEquals("TEST_PUT", db.getObject(991202L).getCode());
    // The last constructor argument, true, is kept as the object's compression flag, read back by
    // isCompress.
    assertTrue(db.getObject(991202L).isCompress());
  }

  @Test
  void connectorOfTheDriverManagerAndClosedConnector() throws Exception
  {
    Properties login = new Properties();
    login.setProperty("user", "palio");
    login.setProperty("password", "palio");
    // no MSSQL driver takes this URL: the connections come from the DriverManager
    SQLConnector other = (SQLConnector) Connector.getConnector(MSSQLConnector.class, "other", TestInstance.URL, login, 1, false, false, false);
    other.setInstance(TestInstance.get());
    // setInstance comes before init, so the new connector is tied to the test instance when it
    // starts.
    other.init();
    assertEquals(1L, other.readLine("select 1")[0]);
    assertTrue(other.info().endsWith(" | (extended)"), other.info());
    other.close();
    // Each thread whose name marks it as belonging to connector other must end within five seconds
    // of close.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("jPALIO - test - Connector other - "))
      {
        t.join(5000);
        assertFalse(t.isAlive(), t.getName());
      }
  }
}
