/*
 * Starts two instances on one database. first runs a writer service on a free port and has an
 * admin login, and second reaches first through that service, both as its palio connector and as a
 * remote connector. Before all tests one object and one page with the same id are inserted through
 * first; the tests render that page on second, run a transaction through second, invoke first's
 * connector remotely, check refused logins and a silent peer, and show a closed connection being
 * remade. Rows in the test range are deleted before the inserts and again after all tests, before
 * the instances are closed.
 */
package palio.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.TestInstance;
import palio.pelements.PPage;

import torn.netobjects.ClientManager;
import torn.netobjects.Connection;
import torn.netobjects.Logger;
import torn.netobjects.Request;
import torn.netobjects.Response;

/**
 * The instance "first" serves its repository through its writer service (&lt;writer/&gt;); "second" uses it as
 * its palio connector (netobjects://) and as a remote:// connector. Test rows: IDs from 950000.
 */
class RemoteConnectorTest
{
  /**
   * Id of both the stored object and the page whose body it is.
   */
  private static final Long OBJECT = 950001L;
  /**
   * A listening socket that never answers, the target of the silent connector.
   */
  private static ServerSocket silent;
  private static int port;
  private static Instance first, second;

  @BeforeAll
  static void start() throws Exception
  {
    silent = new ServerSocket(0);
    // Opens and releases a socket only to learn a free port for first's writer service.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    first = TestInstance.start("first", "<instance><connector name=\"palio\" url=\"" + TestInstance.URL
      + "\"><user>palio</user><password>palio</password></connector><admin user=\"adm\" password=\"adm-pw\"/>"
      + "<writer name=\"writer\" port=\"" + port + "\"/></instance>");
    // isAdminUser is polled up to 100 times at 100 ms before second is started, since second logs
    // in to first with that admin.
    for (int i = 0; i < 100 && !first.isAdminUser("adm", "adm-pw"); i++)
      Thread.sleep(100);
    // Shared tail of the netobjects and remote URLs: host, port, first's instance name and the
    // admin login.
    String remote = "://localhost:" + port + "/first\"><user>adm</user><password>adm-pw</password></connector>";
    second = TestInstance.start("second", "<instance><connector name=\"palio\" url=\"netobjects" + remote
      + "<connector name=\"remote\" url=\"remote" + remote
      + "<connector name=\"wrong\" url=\"netobjects://localhost:" + port + "/first\"><user>adm</user><password>no</password></connector>"
      + "<connector name=\"silent\" url=\"remote://localhost:" + silent.getLocalPort() + "/x\"><user>u</user><timeout>1</timeout></connector>"
      + "</instance>");
    // Clears leftovers of an earlier run so the inserts below do not collide with existing ids.
    cleanUp();
    // The object's tag renames its own row to "written" through sql.write and then writes the new
    // name, so running it shows whether the write reached first's database.
    first.getPalioConnector().write("insert into P_OBJECTS (ID, NAME, CODE, TAG, COMPRESSION) values (?, 'Remote', 'REMOTE_WRITE', ?, 'N')",
      new Object[] {OBJECT, "$sql.write(\"update P_OBJECTS set NAME = ? where ID = ?\", [\"written\", " + OBJECT + "])"
        + "$sql.readLine(\"select NAME from P_OBJECTS where ID = ?\", [" + OBJECT + "])"});
    // The page's body is the object with the same id, and NO_CHECKSUM = 'Y' is read back by
    // noChecksum below.
    first.getPalioConnector().write("insert into P_PAGES (ID, P_OBJECT_ID_BODY, NAME, CODE, NO_CHECKSUM) values (?, ?, 'Remote', 'REMOTE_PAGE', 'Y')",
      new Object[] {OBJECT, OBJECT});
  }

  @AfterAll
  static void stop() throws Exception
  {
    cleanUp();
    second.close();
    first.close();
    silent.close();
  }

  private static void cleanUp() throws Exception
  {
    first.getPalioConnector().write("delete from P_PAGES where ID between 950000 and 950999");
    first.getPalioConnector().write("delete from P_OBJECTS where ID between 950000 and 950999");
  }

  @Test
  void secondInstanceServesAPageOfTheFirstThatWritesThroughTheWriter() throws Exception
  {
    // second loads the page through its netobjects palio connector, so the page comes from first's
    // repository.
    PPage page = second.getPage(OBJECT);
    assertTrue(page.noChecksum());
    Current current = new Current(second);
    StringWriter out = new StringWriter();
    current.setWriter(new PrintWriter(out, true));
    Instance.setCurrent(current);
    try
    {
      // writeBody writes to the Current set on this thread, which is removed in finally so that
      // later code on the thread sees none.
      page.writeBody();
    }
    finally
    {
      Instance.setCurrent(null);
    }
    assertEquals("[written]", out.toString());
    // The write made while rendering on second is seen through first's own connector.
    assertEquals("written", first.getPalioConnector().readLine("select NAME from P_OBJECTS where ID = ?", new Object[] {OBJECT})[0]);

    // a transaction keeps its connection on both sides
    PalioConnectable db = second.getPalioConnector();
    db.transactionStart();
    db.write("update P_OBJECTS set NAME = 'undone' where ID = ?", new Object[] {OBJECT});
    assertEquals("undone", db.readLine("select NAME from P_OBJECTS where ID = ?", new Object[] {OBJECT})[0]);
    db.rollback();
    db.transactionStop();
    // After rollback and transactionStop, a read outside the transaction gets the name the page
    // wrote, not the rolled-back one.
    assertEquals("written", db.readLine("select NAME from P_OBJECTS where ID = ?", new Object[] {OBJECT})[0]);
  }

  @Test
  void remoteInvokeReachesTheFirstAndItsErrorsComeBack() throws Exception
  {
    RemoteConnector remote = (RemoteConnector) second.getConnector("remote");
    assertArrayEquals(new Object[] {"REMOTE_WRITE"},
      (Object[]) remote.invoke("readLine", "palio", new Object[] {"select CODE from P_OBJECTS where ID = ?", new Object[] {OBJECT}}));
    PalioException e = assertThrows(PalioException.class, () -> remote.invoke("read", "palio", new Object[] {"select nosuch"}));
    assertTrue(e.getMessage().contains("nosuch"), e.getMessage());
    e = assertThrows(PalioException.class, () -> remote.invoke("nosuch", "palio", null));
    // An unknown method is refused by name and argument count, and a null argument array counts as
    // zero parameters.
    assertEquals("No method nosuch for 0 parameters", e.getMessage());
  }

  @Test
  void wrongLoginOtherInstanceAndSilentPeerAreRefused() throws Exception
  {
    // wrong uses the right admin login with a wrong password, so its first call fails
    // authorization.
    PalioException e = assertThrows(PalioException.class, () -> ((PalioConnector) second.getConnector("wrong")).getFreeUserID());
    assertTrue(e.getMessage().contains("Authorization failed"), e.getMessage());
    long start = System.currentTimeMillis();
    assertThrows(PalioException.class, () -> ((RemoteConnector) second.getConnector("silent")).invoke("x", "y", null));
    // silent's socket never answers, so the remote call fails once its timeout of 1 has passed,
    // within five seconds.
    assertTrue(System.currentTimeMillis() - start < 5000);

    // A bare netobjects client with a logger that drops everything, used to send requests to
    // first's writer service without logging in.
    ClientManager manager = new ClientManager(new Logger() {
      public void log(String text) {}
      public void log(Throwable th) {}
    });
    manager.setAddress("localhost", port);
    Connection connection = manager.createConnection();
    try
    {
      assertRefused("Not logged in", connection, new Request(null, "refresh", null, null, "palio"));
      // Both logins name an instance before the colon: first:x fails on the password, and second:x
      // fails because the service serves only first.
      assertRefused("Wrong login or password: adm", connection, new Request(null, "login", new Object[] {"adm", "no"}, null, "first:x"));
      assertRefused("The service does not serve instance second", connection,
        new Request(null, "login", new Object[] {"adm", "adm-pw"}, null, "second:x"));
    }
    finally
    {
      connection.close();
    }
  }

  /**
   * Sends one request and expects a failed response whose result is an exception carrying exactly
   * the given message.
   */
  private static void assertRefused(String message, Connection connection, Request request) throws Exception
  {
    Response response = (Response) connection.sendObject(request);
    assertFalse(response.wasSuccessful());
    assertEquals(message, ((Exception) response.getResult()).getMessage());
  }

  @Test
  void brokenConnectionIsRemade() throws Exception
  {
    PalioConnector db = (PalioConnector) second.getPalioConnector();
    NetobjectsConnection connection = (NetobjectsConnection) db.getConnection();
    Connection broken = connection.getConnection();
    broken.close();
    db.putConnection(connection);
    assertEquals("REMOTE_WRITE", db.getObject(OBJECT).getCode());
    // The socket under a pooled connection is closed before the connection goes back to the pool;
    // the next query still succeeds, and the connection now wraps a different netobjects
    // connection.
    assertNotSame(broken, connection.getConnection());
  }
}
