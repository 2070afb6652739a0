/*
 * Runs a designer-sql service on a local DefaultServer and reaches it through a network client,
 * checking what PalioConnectorContext does on commit. The server's authorization delegate reads
 * the login the client says. It maps "designer" to a DesignerUser with ID -3 and any other login
 * to an AdminUser. A transaction by the designer must leave DS_HISTORY rows carrying that user ID.
 * A transaction by the administrator must fail to commit with an error that mentions a designer
 * user. The finally block shuts the server down and removes the history and object rows.
 */
package palio.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import palio.TestInstance;
import palio.connectors.SQLConnector;
import palio.services.designer.PalioDatabase;
import palio.services.designer.PalioMetaData;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceAgent;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultServer;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.net.GenericServer;
import torn.omea.net.User;

/**
 * A designer user's transaction over the network is logged to DS_HISTORY by PalioConnectorContext;
 * an administrator (not a designer user) cannot commit such changes.
 */
class DesignerHistoryLogTest
{
  @Test
  void designerCommitsAreLoggedWithTheirUser() throws Exception
  {
    final SQLConnector db = (SQLConnector) TestInstance.get().getPalioConnector();
    // Port 0 is passed and the real port is read back by client through getPort.
    DefaultServer server = new DefaultServer(0, new GenericServer.Delegate()
    {
      public User performAuthorization(Call call) throws OmeaException
      {
        // The client's delegate says only the login, so this read is the whole handshake.
        String login = (String) call.listenTo();
        return "designer".equals(login) ? new DesignerUser(Long.valueOf(-3), login, null, "test", new String[] {"designer"})
                                  : new AdminUser(login, "test");
      }
    });
    // The service name must match the one the client asks for in client.
    server.setServiceProvider("palio.designer-sql", new OmeaServiceAgent(new PalioConnectorContext(new PalioDatabase(db)), server, "palio.designer-sql"));
    Long key = null;
    try
    {
      TransactionContext t = new TransactionContext(client(server, "designer"));
      ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
      t.addEditableContextListener(errors);
      OmeaObject object = t.newTransitoryObject(Queries.all(PalioMetaData.getInstance().getPool("objects")));
      object.makePermanent();
      // Kept before commit, so the finally block can delete the object row even if a later step
      // fails.
      key = (Long) ((SimplePool.Id) object.getId()).getKey();
      t.commit();
      assertEquals(null, errors.getLastError());
      LinkedList rows = db.read("select OBJECT_POOL, OPERATION_TYPE, USER_ID from DS_HISTORY where OBJECT_ID = ? order by OBJECT_POOL",
                                new Object[] {String.valueOf(key)});
      // Creating an object also creates its "object tags" entry, so one commit logs two C rows,
      // both for user -3. Ordering by OBJECT_POOL puts "object tags" first.
      assertEquals("[object tags, C, -3][objects, C, -3]", text(rows));

      TransactionContext other = new TransactionContext(client(server, "somebody"));
      // Reuses the same listener, so getLastError now holds this commit's error; it was asserted
      // null after the first commit.
      other.addEditableContextListener(errors);
      other.getEditable(object.getId()).setAttribute("name", "x");
      other.commit();
      assertNotNull(errors.getLastError());
      assertTrue(errors.getLastError().getMessage().contains("designer user"), errors.getLastError().getMessage());
    }
    finally
    {
      server.shutdown();
      // Removes the history rows of both commits, found by the designer's user ID -3.
      db.write("delete from DS_HISTORY where USER_ID = -3");
      if (key != null)
        db.write("delete from P_OBJECTS where ID = ?", new Object[] {key});
    }
  }

  private static OmeaServiceClient client(DefaultServer server, final String login)
  {
    // Each connection answers the server's authorization call by saying the given login; the
    // subscription callbacks do nothing.
    DefaultClient client = new DefaultClient("localhost", server.getPort(), 1, new GenericClient.Delegate()
    {
      public void authorization(Call call) throws OmeaException { call.say(login); }
      public void subscriptionStarted() {}
      public void subscriptionFailed(OmeaException e) {}
    }, new DefaultTimeouts());
    return new OmeaServiceClient(client, "palio.designer-sql", PalioMetaData.getInstance());
  }

  private static String text(LinkedList rows)
  {
    StringBuffer text = new StringBuffer();
    for (Iterator it = rows.iterator(); it.hasNext();)
      text.append(java.util.Arrays.asList((Object[]) it.next()));
    return text.toString();
  }
}
