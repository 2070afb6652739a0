/*
 * Starts an instance named peers whose file declares the palio database connector, an LDAP
 * connector bound to an in-memory directory, and three TCP connectors aimed at local server
 * sockets, then exercises those connectors. The directory and sockets are opened once before all
 * tests on ports the system picks, those ports are written into the instance XML, and everything
 * is closed after all tests. The LDAP test walks entries through create, modify, bind, list,
 * search, rename and removal. The TCP tests play the peer on a thread of their own, answering each
 * line with "re:" followed by that line.
 */
package palio.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;

import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import palio.Instance;
import palio.PalioException;
import palio.TestInstance;

/**
 * The LDAP and TCP connectors of an instance file against peers on this machine: an in-memory LDAP directory
 * and a socket that answers each request.
 */
class PeerConnectorsTest
{
  private static InMemoryDirectoryServer directory;
  /**
   * On peer, a thread answers and then closes each connection; silent is never accepted from, so a
   * request gets no answer; on keeping, one connection serves several requests.
   */
  private static ServerSocket peer, silent, keeping;
  private static Instance instance;

  @BeforeAll
  static void start() throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=peers,dc=test");
    config.addAdditionalBindCredentials("cn=admin", "admin-pw");
    // Port 0 lets the directory pick a free port, read back with getListenPort when the connector
    // URL is built.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    // With no schema the in-memory directory takes entries of any class with any attribute, such
    // as mail on a bare cn entry.
    config.setSchema(null);
    directory = new InMemoryDirectoryServer(config);
    directory.add("dn: dc=peers,dc=test", "objectClass: domain", "dc: peers");
    directory.startListening();
    peer = new ServerSocket(0);
    silent = new ServerSocket(0);
    keeping = new ServerSocket(0);
    // tcp gets a timeout of 5 and silent and keeping get 1; the checks below that a failing or
    // finished read returns within a few seconds rely on the small value.
    instance = TestInstance.start("peers", "<instance><connector name=\"palio\" url=\"" + TestInstance.URL
      + "\"><user>palio</user><password>palio</password></connector>"
      + "<connector name=\"ldap\" url=\"ldap://localhost:" + directory.getListenPort() + "/dc=peers,dc=test\">"
      + "<principal>cn=admin</principal><credentials>admin-pw</credentials></connector>"
      + "<connector name=\"tcp\" url=\"tcp://localhost:" + peer.getLocalPort() + "\"><timeout>5</timeout><charset>UTF-8</charset></connector>"
      + "<connector name=\"silent\" url=\"tcp://localhost:" + silent.getLocalPort() + "\"><timeout>1</timeout><charset>UTF-8</charset></connector>"
      + "<connector name=\"keeping\" url=\"tcp://localhost:" + keeping.getLocalPort() + "\"><timeout>1</timeout><charset>UTF-8</charset></connector>"
      + "</instance>");
  }

  @AfterAll
  static void stop() throws Exception
  {
    instance.close();
    directory.shutDown(true);
    peer.close();
    silent.close();
    keeping.close();
  }

  @Test
  void ldapListsAddsChangesRenamesAndRemovesEntries() throws Exception
  {
    LDAPConnector ldap = (LDAPConnector) instance.getConnector("ldap");
    // The parent ou=people has to exist before cn=ann can be created under it.
    ldap.createSubcontext("ou=people");
    ldap.createSubcontext("cn=ann,ou=people");
    // Each change is a pair of attribute name and value inside the outer array; ADD_ATTRIBUTE adds
    // mail to the entry.
    ldap.modifyAttributes("cn=ann,ou=people", (long) DirContext.ADD_ATTRIBUTE, new Object[] {new Object[] {"mail", "ann@peers"}});
    // bind stores a Java object, here a String, as a directory entry.
    ldap.bind("cn=note,ou=people", "hello");
    // the JDK reads no serialized objects back (com.sun.jndi.ldap.object.trustSerialData), so its attributes show it
    assertEquals(Arrays.asList("java.lang.String"), ((Object[]) ldap.getAttributes("cn=note,ou=people", new Object[] {"javaClassName"}).getFirst())[1]);
    // ou=people holds two children at this point, cn=ann and cn=note.
    assertEquals(2, ldap.list("ou=people").size());
    // A subtree search from the connector's base finds only ann, returned by its name relative to
    // that base.
    assertEquals(Arrays.asList("cn=ann,ou=people"),
      ldap.search("", "(mail=ann@peers)", (long) SearchControls.SUBTREE_SCOPE, null, null));
    assertArrayEquals(new Object[] {"mail", new LinkedList(Arrays.asList("ann@peers"))},
      (Object[]) ldap.getAttributes("cn=ann,ou=people", new Object[] {"mail"}).getFirst());
    ldap.rename("cn=ann,ou=people", "cn=bob,ou=people");
    assertTrue(ldap.lookup("cn=bob,ou=people") instanceof DirContext);
    ldap.unbind("cn=note,ou=people");
    ldap.destroySubcontext("cn=bob,ou=people");
    ldap.destroySubcontext("ou=people");
    PalioException e = assertThrows(PalioException.class, () -> ldap.getAttributes("ou=nosuch"));
    // A missing entry surfaces as a PalioException that wraps the JNDI NameNotFoundException.
    assertTrue(e.getCause() instanceof NameNotFoundException, e.getMessage());
  }

  @Test
  void tcpWritesAndReadsTheAnswerOfAPeerThatCloses() throws Exception
  {
    // Answers exactly two connections, each with the first line it reads, closing the socket after
    // each; an IOException ends the thread early.
    Thread answering = new Thread() {
      public void run()
      {
        for (int i = 0; i < 2; i++)
          try (Socket s = peer.accept())
          {
            String request = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
            s.getOutputStream().write(("re:" + request).getBytes("UTF-8"));
          }
          catch (IOException e)
          {
            return;
          }
      }
    };
    answering.start();
    TCPConnector tcp = (TCPConnector) instance.getConnector("tcp");
    tcp.write("note ");
    // The text passed to write is sent ahead of the read's request, so the peer sees the one line
    // "note póng"; the ó travels in UTF-8, the connector's charset.
    assertEquals("re:note p\u00f3ng", tcp.read("p\u00f3ng\n"));
    // the peer has closed that connection: the next request opens another
    assertArrayEquals("re:ping".getBytes("UTF-8"), tcp.read("ping\n".getBytes("UTF-8")));
    // Waits at most five seconds for the answering thread to finish its two connections.
    answering.join(5000);

    long start = System.currentTimeMillis();
    // silent's socket never accepts, so the read waits out its timeout of 1 and fails with a
    // SocketTimeoutException as the cause, in under three seconds.
    PalioException e = assertThrows(PalioException.class, () -> ((TCPConnector) instance.getConnector("silent")).read("x"));
    assertEquals(SocketTimeoutException.class, e.getCause().getClass());
    assertTrue(System.currentTimeMillis() - start < 3000);
  }

  @Test
  void tcpReadsTheAnswersOfAPeerThatKeepsTheConnection() throws Exception
  {
    // Serves a single connection for as long as the connector keeps it open, answering each line;
    // the thread ends when the stream ends or the socket fails.
    Thread answering = new Thread() {
      public void run()
      {
        try (Socket s = keeping.accept())
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
          for (String request; (request = in.readLine()) != null; )
            s.getOutputStream().write(("re:" + request).getBytes("UTF-8"));
        }
        catch (IOException e)
        {
        }
      }
    };
    answering.start();
    TCPConnector tcp = (TCPConnector) instance.getConnector("keeping");
    // the answer ends when nothing more comes within the timeout; the next request goes on the same connection
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals("re:a", tcp.read("a\n")));
    // assertTimeoutPreemptively stops each read after ten seconds, so a read that kept waiting
    // fails instead of hanging the run.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals("re:b", tcp.read("b\n")));
  }
}
