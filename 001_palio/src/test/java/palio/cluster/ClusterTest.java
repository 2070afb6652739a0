package palio.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.TestInstance;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * Messages and queries between cluster nodes; here the instance is its own peer.
 */
class ClusterTest
{
  private static int freePort() throws Exception
  {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  @Test
  void nodesExchangeMessagesAndQueriesOnlyWithTheClusterPassword() throws Exception
  {
    Instance inst = TestInstance.get();
    PUser user = new PUser(inst, "s1cluster" + System.nanoTime(), "pw");
    try
    {
      PSession session = inst.login(user.getName(), "pw", "127.0.0.1", null, null);
      session.setParam("colour", "blue");
      int port = freePort();
      Cluster node = new Cluster(inst, port, "secret");
      node.getDispatcher().addServer("localhost", port);
      assertEquals("blue", node.querySessionParams(session.getID()).get("colour"));

      node.sendUserParameter(user.getID(), "status", "L");
      for (int i = 0; i < 50 && !user.isLocked(); i++)
        Thread.sleep(100);
      assertTrue(user.isLocked());

      Cluster stranger = new Cluster(inst, freePort(), "other");
      stranger.getDispatcher().addServer("localhost", port);
      assertNull(stranger.querySessionParams(session.getID()));
      session.logout();
    }
    finally
    {
      TestInstance.db().write("delete from P_SESSIONS where P_USER_ID=?", new Object[] {user.getID()});
      TestInstance.db().write("delete from P_USERS where ID=?", new Object[] {user.getID()});
    }
  }
}
