/*
 * Tests here run against the shared "test" instance that TestInstance starts from its
 * configuration. They write rows with IDs in the 990000 range straight into the repository, then
 * check what the instance reads back through its caches. The tests that insert pages, media or
 * users delete those rows themselves and clear the caches. The class-level teardown deletes every
 * object row in the range, including those left by objectsStayCachedUntilCleared. The checks cover
 * connector and module setup, admin logins, cluster connectors, element loading, cache
 * invalidation, preloading and session housekeeping.
 */
package palio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import palio.connectors.ClusterConnector;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.pelements.PObject;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * An instance started from its configuration, its caches and housekeeping.
 */
class InstanceTest
{
  /**
   * Runs once after all tests and deletes the P_OBJECTS rows 990000-990999 written through
   * TestInstance.run and putObject, then clears the whole object cache.
   */
  @AfterAll
  static void removeObjects() throws Exception
  {
    TestInstance.removeObjects();
  }

  @Test
  void startsFromConfigurationWithItsConnectorModulesAndAdmin() throws Exception
  {
    Instance inst = TestInstance.get();
    assertSame(inst, Instance.getInstance("test"));
    assertEquals("palio.connectors.PostgreSQLConnector", inst.getConnector("palio").getClass().getName());
    // The configuration declares only a "palio" connector, yet "data" must resolve to the very
    // same connector object.
    assertSame(inst.getConnector("palio"), inst.getConnector("data"));
    assertTrue(inst.getModuleManager().getModules().keySet().containsAll(
      java.util.Arrays.asList("palio", "logic", "mth", "text", "page", "util", "sql", "time", "error")));
    // An unknown module name throws instead of returning null.
    assertThrows(PalioException.class, () -> inst.getModule("nosuch"));
    // Both login and password must match the admin element; the right password under another login
    // fails as well.
    assertTrue(inst.isAdminUser("adm", "adm-pw"));
    assertFalse(inst.isAdminUser("adm", "other"));
    assertFalse(inst.isAdminUser("other", "adm-pw"));
    // A further admin can be registered at run time next to the configured one.
    inst.registerAdmin("adm2", "x");
    assertTrue(inst.isAdminUser("adm2", "x"));
  }

  @Test
  void connectorIsChosenByUrlOrFailsAndSeveralUrlsMakeACluster() throws Exception
  {
    Properties p = new Properties();
    // A URL that no connector accepts fails, and the message names that URL.
    PalioException e = assertThrows(PalioException.class,
      () -> Connector.getConnector(null, "x", "nosuch://host", p, 0, false, false, false));
    assertEquals("No connector accepts the URL nosuch://host", e.getMessage());
    // Two URLs joined by "|" give a ClusterConnector, here with both members pointing at the same
    // database.
    Connector c = Connector.getConnector(null, "two", TestInstance.URL + "|" + TestInstance.URL, p, 0, false, false, false);
    assertTrue(c instanceof ClusterConnector);
    ClusterConnector cluster = (ClusterConnector) c;
    // The first member keeps the name given to getConnector; nextConnector cycles, so two steps
    // from the first of two members come back to it.
    Connector first = cluster.getConnector();
    assertEquals("two", first.getName());
    assertNotSame(first, cluster.nextConnector(first));
    assertSame(first, cluster.nextConnector(cluster.nextConnector(first)));
  }

  @Test
  void repositoryElementsAreReadFromTheDatabase() throws Exception
  {
    Instance inst = TestInstance.get();
    PalioConnectable db = TestInstance.db();
    // The deletes run in the reverse of the insert order, so each row goes before the rows that
    // refer to it; running them first also removes rows left by an aborted run.
    String[] cleanup = {"delete from P_PAGES_PRIVS where P_PAGE_ID=990304", "delete from P_PAGES where ID=990304",
      "delete from P_PRIVS where ID=990303", "delete from P_MIME_TYPES where ID=990302", "delete from P_TREE_TYPES where ID=990301"};
    for (String sql : cleanup)
      db.write(sql);
    // Page 990304 refers to tree type 990301 and MIME type 990302 and is guarded by privilege
    // 990303.
    db.write("insert into P_TREE_TYPES (ID, NAME, CODE) values (990301, 'tt', 'TEST_TYPE')");
    db.write("insert into P_MIME_TYPES (ID, NAME, VALUE) values (990302, 'text', 'text/plain')");
    db.write("insert into P_PRIVS (ID, NAME) values (990303, 'TEST_PAGE_PRIV')");
    db.write("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, CODE, IS_PROTECTED) values (990304, 990301, 990302, 'p', 'TEST_PAGE', 'Y')");
    db.write("insert into P_PAGES_PRIVS (P_PAGE_ID, P_PRIV_ID) values (990304, 990303)");
    try
    {
      assertEquals("TEST_TYPE", inst.getTreeType(990301L).getCode());
      assertEquals("text/plain", inst.getPage(990304L).getMimeType());
      assertTrue(inst.getPage(990304L).isProtected());
      // A protected page that has a privilege refuses a null user.
      assertFalse(inst.getPage(990304L).canAccess(null));
      // The code cache maps the page code to its ID as a Long.
      assertEquals(Long.valueOf(990304), inst.getElementByCodeCache().getPage("TEST_PAGE"));
      // An unknown page ID throws, with the connector name at the start of the message.
      assertEquals("Connector palio No page with id 990399",
                   assertThrows(PalioException.class, () -> inst.getPage(990399L)).getMessage());
    }
    finally
    {
      for (String sql : cleanup)
        db.write(sql);
      // Drops the cached elements so later tests are not served the deleted rows.
      inst.clear();
    }
  }

  @Test
  void objectsStayCachedUntilCleared() throws Exception
  {
    Instance inst = TestInstance.get();
    // run(id, tag) stores the object and executes it, which puts it in the object cache.
    assertEquals("one", TestInstance.run(990101, "one"));
    PObject cached = inst.getObject(990101L);
    // The row is changed behind the cache: getObject still returns the same instance, and running
    // it still prints the old tag.
    TestInstance.db().write("update P_OBJECTS set TAG='two' where ID=990101");
    assertSame(cached, inst.getObject(990101L));
    assertEquals("one", TestInstance.run(990101L, (Object[]) null));
    // Clearing just this ID makes the next run reload the row, so "two" is printed.
    inst.clear(Instance.OBJECT, 990101L);
    assertEquals("two", TestInstance.run(990101L, (Object[]) null));
    inst.clear();
    // A full clear leaves the object cache empty.
    assertEquals(0, inst.getCacheSize(Instance.OBJECT));
  }

  @Test
  void preloadCompilesObjectsAndKeepsCodesAndMedia() throws Exception
  {
    Instance inst = TestInstance.get();
    PalioConnectable db = TestInstance.db();
    // $[java] snippets compile against the classpath of a started server (PalioConfig), not of a test
    assumeTrue(0L == (Long) db.readLine("select count(*) from P_OBJECTS where TAG like '%$[%'")[0]);
    TestInstance.putObject(990201, "TEST_PRELOAD", "pre $mth.add(1, 1)");
    // A second object calls a missing text method; preloadCode is expected not to throw because of
    // it, and the good object 990201 still runs afterwards.
    TestInstance.putObject(990202, "TEST_PRELOAD_BAD", "$text.nosuch()");
    db.write("delete from P_MEDIA where ID=990203");
    // The two-byte content is passed as a bind parameter.
    db.write("insert into P_MEDIA (ID, NAME, CODE, FILE_NAME, DOC_SIZE, CONTENT) values (990203, 'm', 'TEST_MEDIA', 'm.txt', 2, ?)",
             new Object[] {new byte[] {1, 2}});
    // Clearing first makes preloadCode and preloadMedia fill empty caches.
    inst.clear();
    inst.preloadCode();
    inst.preloadMedia();
    // The rows are deleted before any check, so every lookup that follows must come from what
    // preloading cached.
    db.write("delete from P_OBJECTS where ID in (990201, 990202)");
    db.write("delete from P_MEDIA where ID=990203");
    assertEquals(Long.valueOf(990201), inst.getElementByCodeCache().getElementByCode(Instance.OBJECT, "TEST_PRELOAD"));
    assertEquals(Long.valueOf(990203), inst.getElementByCodeCache().getElementByCode(Instance.MEDIA, "TEST_MEDIA"));
    assertEquals("m.txt", inst.getMedia(990203L).getFileName());
    // "$mth.add(1, 1)" yields 2 from the compiled object in the cache, although its row is already
    // gone.
    assertEquals("pre 2", TestInstance.run(990201L, (Object[]) null));
    // Once the ID is dropped from the code cache, the lookup by code fails, since the row no
    // longer exists to reload.
    inst.getElementByCodeCache().clearCache(Instance.OBJECT, Collections.singleton(Long.valueOf(990201)));
    assertThrows(PalioException.class, () -> inst.getElementByCodeCache().getElementByCode(Instance.OBJECT, "TEST_PRELOAD"));
    inst.clear();
  }

  @Test
  void refresherLogsOutTimedOutSessionsAndForgetsUsersWithoutSessions() throws Exception
  {
    Instance inst = TestInstance.get();
    // The nanoTime suffix keeps reruns from clashing with users of earlier runs.
    PUser user = new PUser(inst, "idleuser" + System.nanoTime(), "pw");
    try
    {
      PSession active = inst.login(user.getName(), "pw", "127.0.0.1", null, null);
      PSession idle = inst.login(user.getName(), "pw", "127.0.0.1", null, null);
      // Sets the last activity 120000 ms back, which the test expects to lie beyond the configured
      // session timeout.
      idle.activateExternal(new Date(System.currentTimeMillis() - 120000));
      // Only the timed-out session is logged out; the other stays alive.
      inst.checkSessions();
      assertFalse(idle.isAlive());
      assertTrue(active.isAlive());
      // The user stays cached while he still has a live session.
      inst.checkUsers();
      assertSame(user, inst.getCachedUser(user.getID()));
      // After the last session ends, one more pass of checkSessions and checkUsers drops both the
      // user and the dead session from the caches.
      active.logout();
      inst.checkSessions();
      inst.checkUsers();
      assertNull(inst.getCachedUser(user.getID()));
      assertNull(inst.getCachedSession(idle.getID()));
    }
    finally
    {
      // Sessions are deleted before the user row they refer to.
      TestInstance.db().write("delete from P_SESSIONS where P_USER_ID=?", new Object[] {user.getID()});
      TestInstance.db().write("delete from P_USERS where ID=?", new Object[] {user.getID()});
    }
  }
}
