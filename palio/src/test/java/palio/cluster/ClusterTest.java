/*
 * Runs a cluster node whose dispatcher lists the node's own port as a peer, so every message it
 * sends comes back to the same instance, where its effect can be checked. The first test logs a
 * user in, queries that session's parameters, locks the user by message, sets a session parameter
 * by message, and shows that a node with another password gets no answer; the user and session
 * rows are deleted afterwards. The second test creates a role with one privilege and runs
 * role-privilege messages directly against a node, watching the cached role change.
 */
package palio.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.TestInstance;
import palio.cluster.messages.RolePrivsMessage;
import palio.connectors.PalioConnectable;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * Messages and queries between cluster nodes; here the instance is its own peer.
 */
class ClusterTest
{
  /**
   * Gets an unused port by binding to port 0, then closes the socket so that a Cluster can listen
   * on that port.
   */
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
    // The nanoTime suffix gives each run a login that no earlier run has left in P_USERS.
    PUser user = new PUser(inst, "clusteruser" + System.nanoTime(), "pw");
    try
    {
      PSession session = inst.login(user.getName(), "pw", "127.0.0.1", null, null);
      session.setParam("colour", "blue");
      int port = freePort();
      Cluster node = new Cluster(inst, port, "secret");
      node.getDispatcher().addServer("localhost", port);
      // The query goes out through the node and comes back to this instance, which answers with
      // the session's parameters.
      assertEquals("blue", node.querySessionParams(session.getID()).get("colour"));

      node.sendUserParameter(user.getID(), "status", "L");
      // Messages arrive asynchronously, so the lock is polled up to 50 times at 100 ms, about five
      // seconds in all.
      for (int i = 0; i < 50 && !user.isLocked(); i++)
        Thread.sleep(100);
      assertTrue(user.isLocked());

      // a value of a class that no cluster message carries is refused; the next message is taken
      node.sendSessionParameter(session.getID(), "file", new File("file"));
      node.sendSessionParameter(session.getID(), "colour", "red");
      for (int i = 0; i < 50 && !"red".equals(session.getParam("colour")); i++)
        Thread.sleep(100);
      assertEquals("red", session.getParam("colour"));
      // The File value was refused and never reached the session, while the message after it was
      // applied.
      assertNull(session.getParam("file"));

      Cluster stranger = new Cluster(inst, freePort(), "other");
      stranger.getDispatcher().addServer("localhost", port);
      // A node whose cluster password differs gets null from the query instead of the parameters.
      assertNull(stranger.querySessionParams(session.getID()));
      session.logout();
    }
    finally
    {
      // The user's sessions are deleted first, then the user row itself.
      TestInstance.db().write("delete from P_SESSIONS where P_USER_ID=?", new Object[] {user.getID()});
      TestInstance.db().write("delete from P_USERS where ID=?", new Object[] {user.getID()});
    }
  }

  @Test
  void rolePrivsMessageAddsOrRemovesThePrivOfTheCachedRole() throws Exception
  {
    Instance inst = TestInstance.get();
    PalioConnectable db = TestInstance.db();
    Long role = 991650L, priv = 991651L;
    db.createRole(role, "TEST_ROLE_" + role, "cluster", null);
    db.createPriv(priv, "TEST_PRIV_" + priv, null);
    db.addPrivToRole(role, priv);
    try
    {
      Cluster node = new Cluster(inst, freePort(), "secret");
      // getRole loads the role with its one privilege into the cache; the messages below change
      // that cached copy, which getCachedRole reads back.
      assertEquals(Arrays.asList(priv), privs(inst.getRole(role)));
      // false removes the privilege from the cached role and true adds it back, as the two
      // assertions after them show.
      new RolePrivsMessage(false, role, priv).execute(node);
      assertEquals(Arrays.asList(), privs(inst.getCachedRole(role)));
      new RolePrivsMessage(true, role, priv).execute(node);
      assertEquals(Arrays.asList(priv), privs(inst.getCachedRole(role)));
    }
    finally
    {
      db.remPrivFromRole(role, priv);
      db.deletePriv(priv);
      db.deleteRole(role);
      // Besides deleting the rows, the cached role and the privilege-to-role hierarchy are
      // cleared, so later tests see no trace of the role.
      inst.clear(Instance.ROLE, role);
      inst.clearPrivsToRolesHierarchy();
    }
  }

  /**
   * Copies the role's privileges from its raw iterator into a list so that assertEquals can
   * compare them with an expected list.
   */
  private static List<Object> privs(PRole role)
  {
    List<Object> privs = new ArrayList<Object>();
    for (Iterator it = role.getPrivsIterator(); it.hasNext();)
      privs.add(it.next());
    return privs;
  }
}
