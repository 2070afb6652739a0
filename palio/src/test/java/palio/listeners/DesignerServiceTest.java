/*
 * Starts an instance named services with an admin, the scheduler module and its own designer
 * service, plus a globally started DesignerService on another free port, and drives both with
 * designer protocol clients. Before all tests it stores one object and one inactive task, creates
 * two designer users through the admin client and logs three clients in; after all tests it shuts
 * the clients and service down and deletes every row the tests made. The tests cover login and
 * roles, module lists, compiling and executing code, connectors, the scheduler, patches, database
 * dumps, version files and password changes, each reached through a query, a message or a streamed
 * call on a named service.
 */
package palio.listeners;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestInstance;
import palio.connectors.SQLConnector;
import palio.services.ServiceCenter;
import palio.services.designer.PalioMetaData;
import palio.services.modules.PalioFunctionEntry;
import palio.services.modules.PalioModuleEntry;
import palio.services.portal.agents.VersionerMetaData;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.util.Passwords;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.GenericClient;
import torn.omea.net.NotificationConsumer;
import torn.omea.net.UploadFileProtocole;

/**
 * The designer services as Solvitix uses them: DesignerService started globally on a free port (and per
 * instance from the instance file), clients logging in as the instance's admin and as designer users made
 * through palio.admin-users with roles set in palio.designer-sql. Test rows: logins "service-*", ids from 970000.
 */
class DesignerServiceTest
{
  /**
   * Name of the test instance, which each client names when it logs in.
   */
  private static final String NAME = "services";
  /**
   * The reply a service gives to a command that succeeded.
   */
  private static final Object OK = CallParts.CONFIRMATION;
  /**
   * Ids of the stored object and of the task that runs it.
   */
  private static final long OBJECT = 970001, TASK = 970002;

  /**
   * port serves the globally started DesignerService; instancePort serves the one declared in the
   * instance file.
   */
  private static int port, instancePort;
  private static Instance instance;
  private static DesignerService service;
  /**
   * Clients of the global service: the instance admin, a designer with the designer and versioner
   * roles, and a designer-readonly user.
   */
  private static DefaultClient admin, designer, reader;
  private static Long designerId;

  @BeforeAll
  static void start() throws Exception
  {
    port = freePort();
    instancePort = freePort();
    // Removes rows an earlier run may have left before fresh ones are inserted.
    cleanUp();
    // The object's tag turns "ok" to upper case, so executing it yields OK.
    db().write("insert into P_OBJECTS (ID, NAME, CODE, TAG, COMPRESSION) values (?, 'Service', 'SERVICE_EXEC', '$text.toUpper(\"ok\")', 'N')",
               new Object[] {OBJECT});
    // The task is inactive and its start date lies a day ahead.
    db().write("insert into P_TASKS (ID, NAME, START_DATE, OBJECT_ID, ACTIVE) values (?, 'service task', ?, ?, 'N')",
               new Object[] {TASK, new java.sql.Timestamp(System.currentTimeMillis() + 86400000L), OBJECT});
    instance = TestInstance.start(NAME, "<instance><connector name=\"palio\" url=\"" + TestInstance.URL
      + "\"><user>palio</user><password>palio</password></connector><admin user=\"admin\" password=\"admin-pw\"/>"
      + "<module name=\"scheduler\"/><designer name=\"designer\" port=\"" + instancePort + "\"/></instance>");
    for (int i = 0; i < 100 && !instance.isAdminUser("admin", "admin-pw"); i++)
      Thread.sleep(100); // the instance's features are set up after it is registered
    Properties properties = new Properties();
    properties.setProperty("port", Integer.toString(port));
    // Only the port is set; this service is not bound to services, since the instance other
    // started later logs in through it as well.
    service = new DesignerService("designer", properties);
    admin = client(NAME, "admin", "admin-pw", port);
    // createUser works through the admin client, so admin has to be made before the designer users
    // and their clients.
    designerId = createUser("service-designer", "des-pw", "designer", "versioner");
    createUser("service-reader", "ro-pw", "designer-readonly");
    designer = client(NAME, "service-designer", "des-pw", port);
    reader = client(NAME, "service-reader", "ro-pw", port);
  }

  @AfterAll
  static void stop() throws Exception
  {
    // Each field may still be null if start failed part way, so it is checked before being shut
    // down.
    for (DefaultClient c : new DefaultClient[] {admin, designer, reader})
      if (c != null)
        c.shutdown();
    if (service != null)
      service.close();
    cleanUp();
  }

  private static void cleanUp() throws Exception
  {
    // Subquery of the test users' ids, reused to delete their roles and history before the users
    // themselves.
    String users = "(select ID from DS_USERS where LOGIN like 'service-%')";
    db().write("delete from DS_ROLES where DS_USER_ID in " + users);
    db().write("delete from DS_HISTORY where USER_ID in " + users);
    db().write("delete from DS_USERS where LOGIN like 'service-%'");
    // Patches and versions are matched by names starting "service ", version files going before
    // their versions; objects made by the patch test are matched by their SERVICE_PATCHED_ code.
    db().write("delete from DS_PATCHES where NAME like 'service %'");
    db().write("delete from DS_VERSION_FILES where VERSION_ID in (select ID from DS_VERSIONS where NAME like 'service %')");
    db().write("delete from DS_VERSIONS where NAME like 'service %'");
    db().write("delete from P_TASKS where ID = " + TASK);
    db().write("delete from P_OBJECTS where ID = " + OBJECT + " or CODE like 'SERVICE_PATCHED_%'");
  }

  @Test
  void adminCreatesDesignerWhoLogsInWithHisRoles() throws Exception
  {
    // The admin from the instance file is reported as an AdminUser of this instance rather than as
    // a designer user.
    assertEquals(new AdminUser("admin", NAME), CallCases.getAuthorizedUser(admin).call());
    DesignerUser user = (DesignerUser) CallCases.getAuthorizedUser(designer).call();
    assertEquals(designerId, user.getId());
    assertEquals(NAME, user.getInstanceName());
    // The name joins the first and last names given when the user was created.
    assertEquals("First Last", user.getName());
    assertEquals(new HashSet<Object>(Arrays.asList("designer", "versioner")), user.getRoles());
    // The PASSWORD column holds the bytes Passwords.maskPassword gives for des-pw on this
    // instance.
    assertArrayEquals(Passwords.maskPassword("des-pw", instance),
                      (byte[]) db().readLine("select PASSWORD from DS_USERS where ID = ?", new Object[] {designerId})[0]);
    assertRefused(NAME, "service-designer", "wrong", port);
  }

  @Test
  void lockedUserOtherInstanceAndPerInstanceServiceAreChecked() throws Exception
  {
    // A locked user is refused even with the right password; the lock is lifted in finally so
    // later tests can still log in as the reader.
    db().write("update DS_USERS set LOCKED = 'Y' where LOGIN = 'service-reader'");
    try
    {
      assertRefused(NAME, "service-reader", "ro-pw", port);
    }
    finally
    {
      db().write("update DS_USERS set LOCKED = 'N' where LOGIN = 'service-reader'");
    }
    // A login naming an unknown instance is refused by the global service.
    assertRefused("no-such-instance", "service-designer", "des-pw", port);
    // the instance's own service (from its <designer/>) serves it alone
    DefaultClient own = client(NAME, "service-designer", "des-pw", instancePort);
    try
    {
      assertTrue(CallCases.getAuthorizedUser(own).call() instanceof DesignerUser);
    }
    finally
    {
      own.shutdown();
    }
    // On the per-instance port, a login naming instance test is refused.
    assertRefused("test", "adm", "adm-pw", instancePort);
  }

  @Test
  void designerAsksModulesCompilerAndExecutor() throws Exception
  {
    // With null the modules service lists module entries; with a module name it lists that
    // module's functions.
    PalioModuleEntry[] modules = (PalioModuleEntry[]) ask(designer, "palio.modules", null);
    assertTrue(Arrays.stream(modules).anyMatch(m -> m.name.equals("text")));
    PalioFunctionEntry[] functions = (PalioFunctionEntry[]) ask(designer, "palio.modules", "text");
    assertTrue(Arrays.stream(functions).anyMatch(f -> f.methodName.equals("toUpper")));

    // The compiler service returns one message for each error, and an empty array when the code
    // compiles.
    String[] errors = (String[]) ask(designer, "palio.compiler", "a $text.nosuch(\"x\") b");
    assertEquals(1, errors.length);
    assertTrue(errors[0].contains("nosuch"), errors[0]);
    assertEquals(0, ((String[]) ask(designer, "palio.compiler", "$text.toUpper(\"x\")")).length);

    // A query to the executor returns the object's output; a message instead answers OK, and the
    // id and output arrive later as a notification, taken by the Inbox subscribed first.
    assertEquals("OK", ask(designer, "palio.executor", OBJECT));
    Inbox results = Inbox.on(designer, "palio.executor");
    assertEquals(OK, CallCases.message(designer, "palio.executor", new Object[] {OBJECT}).call());
    assertArrayEquals(new Object[] {OBJECT, "OK"}, (Object[]) results.next());
  }

  @Test
  void rolesLimitTheServices() throws Exception
  {
    // The read-only user may still compile, and plain text x gives no errors.
    assertEquals(0, ((String[]) ask(reader, "palio.compiler", "x")).length);
    // A refusal comes back as the query's result, an OmeaException, instead of being thrown; its
    // message is compared exactly.
    assertEquals("You have not priviledges !", ((OmeaException) ask(reader, "palio.connectors", "palio.connectors")).getMessage());
    assertTrue(ask(reader, "palio.admin-users", new Object[] {"palio.admin-users.create", "service-x", null, null, "x", null})
               instanceof OmeaException);
    // Even the admin is refused the modules service, which the designer may use.
    assertTrue(ask(admin, "palio.modules", null) instanceof OmeaException);
    // A message, unlike a query, throws the refusal from call.
    assertThrows(OmeaException.class, () -> CallCases.message(reader, "palio.patches", new Object[] {"SET", null}).call());

    // designer-sql: the read-only designer reads objects but may not change them, nor read designer users
    OmeaContext sql = new OmeaServiceClient(reader, "palio.designer-sql", PalioMetaData.getInstance());
    SimplePool objects = (SimplePool) PalioMetaData.getInstance().getPool("objects");
    assertEquals("SERVICE_EXEC", sql.get(objects.getObjectId(OBJECT)).getAttribute("code"));
    assertThrows(OmeaException.class, () -> sql.get(PalioMetaData.designerUsers().getObjectId(designerId)));
    ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    TransactionContext t = new TransactionContext(sql);
    t.addEditableContextListener(errors);
    t.getEditable(objects.getObjectId(OBJECT)).setAttribute("name", "changed");
    // commit does not throw on the refused write: the error reaches the listener, and the row in
    // the database keeps its name Service.
    t.commit();
    assertTrue(errors.getLastError().getMessage().contains("no right to write objects"));
    assertEquals("Service", db().readLine("select NAME from P_OBJECTS where ID = " + OBJECT)[0]);
  }

  @Test
  void connectorsAndScheduler() throws Exception
  {
    // The connectors query maps each connector name to its class name.
    assertEquals("palio.connectors.PostgreSQLConnector", ((java.util.Map) ask(designer, "palio.connectors", "palio.connectors")).get("palio"));
    // Asks the palio connector for rows from 1, at most 1 of them: one row comes back while
    // allCount still counts both test users.
    SQLConnector.QueryResult rows = (SQLConnector.QueryResult) ask(designer, "palio.connectors",
      new Object[] {"palio", "select LOGIN from DS_USERS where LOGIN like 'service-%' order by LOGIN", 1L, 1});
    assertEquals(1, rows.data.size());
    assertEquals("service-designer", rows.data.get(0)[0]);
    assertEquals(2, rows.allCount);

    Object state = null;
    // GET_STATE is polled up to 100 times at 100 ms until it returns null for the task.
    for (int i = 0; i < 100 && !((state = ask(reader, "palio.scheduler", new Object[] {"GET_STATE", TASK})) == null); i++)
      Thread.sleep(100);
    assertNull(state);
    assertEquals(OK, ask(reader, "palio.scheduler", new Object[] {"STOP", TASK}));
    // The read-only user may stop the task, and asking the state of id 1 returns a PalioException.
    assertTrue(ask(reader, "palio.scheduler", new Object[] {"GET_STATE", 1L}) instanceof PalioException);
  }

  @Test
  void patchCollectsEditsAndIsImportedAsPortalFile() throws Exception
  {
    // OPEN creates a patch named service patch; its id is read back from DS_PATCHES, since the
    // reply is only OK.
    assertEquals(OK, ask(designer, "palio.patches", new Object[] {"OPEN", null, "service patch", "test"}));
    Long patch = (Long) db().readLine("select max(ID) from DS_PATCHES where NAME = 'service patch'")[0];
    // SET makes it the designer's current patch, which GET returns, and the edits below are
    // recorded in it.
    assertEquals(OK, ask(designer, "palio.patches", new Object[] {"SET", patch}));
    assertEquals(patch, ask(designer, "palio.patches", new Object[] {"GET"}));

    OmeaContext sql = new OmeaServiceClient(designer, "palio.designer-sql", PalioMetaData.getInstance());
    ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    TransactionContext t = new TransactionContext(sql);
    t.addEditableContextListener(errors);
    // A new object is made permanent to get its key, then given a code and, through the object
    // tags pool under the same key, its tag content.
    OmeaObject object = t.newTransitoryObject(Queries.all(PalioMetaData.getInstance().getPool("objects")));
    object.makePermanent();
    Long key = (Long) ((SimplePool.Id) object.getId()).getKey();
    object.setAttribute("code", "SERVICE_PATCHED_" + key);
    t.getEditable(((SimplePool) PalioMetaData.getInstance().getPool("object tags")).getObjectId(key)).setAttribute("content", "patched");
    t.commit();
    assertNull(errors.getLastError());
    // The commit recorded exactly one history row for the objects pool in this patch.
    assertEquals(1L, db().readLine("select count(*) from DS_HISTORY where PATCH_ID = ? and OBJECT_POOL = 'objects'",
                                   new Object[] {patch})[0]);

    // DOWNLOAD is refused while the patch is open; after CLOSE the end date appears later, polled
    // for up to 30 seconds, and only then is the zip fetched.
    assertTrue(ask(designer, "palio.patches", new Object[] {"DOWNLOAD", patch}) instanceof PalioException);
    assertEquals(OK, ask(designer, "palio.patches", new Object[] {"CLOSE", patch}));
    for (int i = 0; i < 300 && db().readLine("select END_DATE from DS_PATCHES where ID = " + patch)[0] == null; i++)
      Thread.sleep(100);
    byte[] zip = download("palio.patches", patch);
    // The zip holds the object's tag as tags/<key>.palio.
    assertTrue(entries(zip).contains("tags/" + key + ".palio"));

    // the patch's zip brings the object back when it is uploaded as a portal file
    assertEquals(OK, ask(designer, "palio.patches", new Object[] {"SET", null}));
    // The object row is deleted, so only the import can bring its tag back.
    db().write("delete from P_OBJECTS where ID = " + key);
    Inbox results = Inbox.on(designer, "palio.portal-files");
    Call call = designer.openCall("palio.portal-files", new String[0]);
    try
    {
      // The service confirms the call, the zip is streamed, the client confirms the end and waits
      // for a second confirmation; the import's result then arrives as a notification.
      assertEquals(OK, call.listenTo());
      UploadFileProtocole.sendFile(new ByteArrayInputStream(zip), call);
      call.say(OK);
      assertEquals(OK, call.listenTo());
    }
    finally
    {
      call.close();
    }
    assertEquals(OK, results.next());
    // The imported zip restored the object with the tag content set in the patch.
    assertEquals("patched", db().readLine("select TAG from P_OBJECTS where ID = " + key)[0]);
  }

  @Test
  void adminDumpsTheDatabaseInBackground() throws Exception
  {
    // Dumps are looked for in this directory by names starting with the instance name and a dot.
    File backup = new File("/opt/jpalio/backup");
    Inbox results = Inbox.on(admin, "palio.admin-export");
    assertEquals(OK, ask(admin, "palio.admin-export", "palio.admin-export.dump"));
    // The query answers OK at once and the dump's completion comes as a notification.
    assertEquals(OK, results.next());
    boolean found = false;
    // Each dump found is read as a zip, checked for the stored object's tag, then deleted.
    for (File dump : backup.listFiles((dir, name) -> name.startsWith(NAME + ".")))
    {
      found |= entries(java.nio.file.Files.readAllBytes(dump.toPath())).contains("tags/" + OBJECT + ".palio");
      dump.delete();
    }
    assertTrue(found);
    // An unknown export command comes back as a PalioException.
    assertTrue(ask(admin, "palio.admin-export", "palio.admin-export.nosuch") instanceof PalioException);
  }

  @Test
  void versionFileIsMadeDownloadedAndDroppedAndTheSourceServerIsRead() throws Exception
  {
    // The versioner SQL service edits version rows the way designer-sql edits objects.
    OmeaContext versions = new OmeaServiceClient(designer, "palio.versioner-sql", VersionerMetaData.getInstance());
    ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    TransactionContext t = new TransactionContext(versions);
    t.addEditableContextListener(errors);
    OmeaObject version = t.newTransitoryObject(Queries.all(VersionerMetaData.versions()));
    version.makePermanent();
    version.setAttribute("name", "service version");
    version.setAttribute("create-date", new Date(System.currentTimeMillis() - 1000));
    t.commit();
    assertNull(errors.getLastError());
    Long key = (Long) ((SimplePool.Id) version.getId()).getKey();

    Inbox results = Inbox.on(designer, "palio.versioner-files");
    // Creating the version file is a message, and its completion is a notification on
    // versioner-files.
    assertEquals(OK, CallCases.message(designer, "palio.versioner-files", new Object[] {"palio.versioner-files.create", key, null}).call());
    assertEquals(OK, results.next());
    Long file = (Long) db().readLine("select ID from DS_VERSION_FILES where VERSION_ID = " + key)[0];
    // The downloaded version file is a zip that holds database.xml.
    assertTrue(entries(download("palio.versioner-files", file)).contains("database.xml"));

    // another instance whose <versioner><source> is this server reads the versions through it
    TestInstance.start("other", "<instance><connector name=\"palio\" url=\"" + TestInstance.URL
      + "\"><user>palio</user><password>palio</password></connector><versioner><source url=\"service-designer@localhost:" + port
      + "/" + NAME + "\"><password>des-pw</password></source></versioner></instance>");
    // getVersionerSource stays null until the other instance has set up its source, so it is
    // polled for up to ten seconds.
    for (int i = 0; i < 100 && Instance.getInstance("other").getVersionerSource() == null; i++)
      Thread.sleep(100);
    // The same designer login works for instance other on the global service, and its
    // versioner-source-sql service reads the version created here.
    DefaultClient other = client("other", "service-designer", "des-pw", port);
    try
    {
      OmeaContext source = new OmeaServiceClient(other, "palio.versioner-source-sql", VersionerMetaData.getInstance());
      assertEquals("service version", source.get(version.getId()).getAttribute("name"));
    }
    finally
    {
      other.shutdown();
    }

    assertEquals(OK, CallCases.message(designer, "palio.versioner-files", new Object[] {"palio.versioner-files.drop", file}).call());
    // The drop removed the DS_VERSION_FILES row, and a drop by the read-only user throws.
    assertNull(db().readLine("select ID from DS_VERSION_FILES where ID = " + file));
    assertThrows(OmeaException.class, () -> CallCases.message(reader, "palio.versioner-files",
                                                              new Object[] {"palio.versioner-files.drop", file}).call());
  }

  @Test
  void passwordsChangeThroughCommons() throws Exception
  {
    // The user whose password changes is given by login and instance name alone.
    DesignerUser me = new DesignerUser(null, "service-designer", NAME, null, null);
    // COMMONS_PASSWD takes the user, the old password and the new one.
    assertEquals(OK, ask(designer, "palio.commons", new Object[] {ServiceCenter.COMMONS_PASSWD, me, "des-pw", "new-pw"}));
    try
    {
      assertRefused(NAME, "service-designer", "des-pw", port);
      DefaultClient renewed = client(NAME, "service-designer", "new-pw", port);
      assertTrue(CallCases.getAuthorizedUser(renewed).call() instanceof DesignerUser);
      renewed.shutdown();
      // The old password no longer passes, and the reader may not change the designer's password
      // with no old password given.
      assertTrue(ask(designer, "palio.commons", new Object[] {ServiceCenter.COMMONS_PASSWD, me, "des-pw", "x"}) instanceof PalioException);
      assertTrue(ask(reader, "palio.commons", new Object[] {ServiceCenter.COMMONS_PASSWD, me, null, "x"}) instanceof PalioException);
    }
    finally
    {
      // The admin may set a password with no old one, which restores des-pw for the other tests
      // even if an assertion above failed.
      assertEquals(OK, ask(admin, "palio.commons", new Object[] {ServiceCenter.COMMONS_PASSWD, me, null, "des-pw"}));
    }
    DefaultClient restored = client(NAME, "service-designer", "des-pw", port);
    assertTrue(CallCases.getAuthorizedUser(restored).call() instanceof DesignerUser);
    restored.shutdown();
  }

  /** A designer user made by the admin through palio.admin-users, his roles set through palio.designer-sql */
  private static Long createUser(String login, String password, String... roles) throws Exception
  {
    // The create command takes login, first name, last name, password and one more value; its
    // reply is the new user's id.
    Long id = (Long) ask(admin, "palio.admin-users", new Object[] {"palio.admin-users.create", login, "First", "Last", password, "test"});
    ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    TransactionContext t = new TransactionContext(new OmeaServiceClient(admin, "palio.designer-sql", PalioMetaData.getInstance()));
    t.addEditableContextListener(errors);
    for (String role : roles)
    {
      // Each role is a new row in the designer roles pool that references the user and holds the
      // role name as systemId.
      OmeaObject r = t.newTransitoryObject(Queries.all(PalioMetaData.designerRoles()));
      r.makePermanent();
      r.setReference("user", PalioMetaData.designerUsers().getObjectId(id));
      r.setAttribute("systemId", role);
    }
    // All roles go in one commit; its errors reach the listener instead of being thrown, so they
    // are checked afterwards.
    t.commit();
    assertNull(errors.getLastError());
    return id;
  }

  private static Object ask(DefaultClient client, String service, Object what) throws OmeaException
  {
    // Sends what to the named service as a query and returns the single answer, a refusal
    // included.
    return CallCases.query(client, service, what).call();
  }

  /** The designer's DOWNLOAD of a file: its length, then its bytes */
  private static byte[] download(String service, Long id) throws Exception
  {
    // The DOWNLOAD call answers first with the file length and then streams the bytes; comparing
    // the two shows the whole file arrived.
    Call call = designer.openCall(service, new Object[] {"DOWNLOAD", id});
    try
    {
      Object length = call.listenTo();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      assertTrue(DownloadFileProtocole.receiveFile(bytes, call));
      assertEquals(length, bytes.size());
      return bytes.toByteArray();
    }
    finally
    {
      call.close();
    }
  }

  /**
   * Logs in with the given credentials and expects getAuthorizedUser to throw; the client is shut
   * down either way.
   */
  private static void assertRefused(String instanceName, String login, String password, int port) throws Exception
  {
    DefaultClient c = client(instanceName, login, password, port);
    try
    {
      assertThrows(OmeaException.class, () -> CallCases.getAuthorizedUser(c).call());
    }
    finally
    {
      c.shutdown();
    }
  }

  /** A client as Solvitix's Session makes it: it authorizes with {instance, login, password} */
  private static DefaultClient client(final String instanceName, final String login, final String password, int port)
  {
    // The connection authorizes by saying instance name, login and password as one array; the
    // subscription callbacks do nothing.
    return new DefaultClient("localhost", port, 2, new GenericClient.Delegate()
    {
      public void authorization(Call call) throws OmeaException
      {
        call.say(new Object[] {instanceName, login, password});
      }

      public void subscriptionStarted()
      {
      }

      public void subscriptionFailed(OmeaException e)
      {
      }
    }, new DefaultTimeouts());
  }

  private static SQLConnector db() throws Exception
  {
    return (SQLConnector) TestInstance.db();
  }

  /**
   * Binds port 0 and closes the socket so the port it got can be handed to a service.
   */
  private static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  /**
   * Lists the entry names of a zip held in memory, in the order they are stored.
   */
  private static java.util.List<String> entries(byte[] zip) throws Exception
  {
    java.util.List<String> names = new java.util.ArrayList<String>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
    {
      for (ZipEntry e; (e = in.getNextEntry()) != null; )
        names.add(e.getName());
    }
    return names;
  }

  /** The notifications of one service pushed to a client */
  private static class Inbox implements NotificationConsumer
  {
    /**
     * Notifications pushed to the client are queued here for next to take.
     */
    private final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();
    private final CountDownLatch started = new CountDownLatch(1);

    /**
     * Registers the inbox for one service and waits up to 20 seconds for the subscription to
     * start, so commands are sent only once it listens.
     */
    static Inbox on(DefaultClient client, String service) throws Exception
    {
      Inbox inbox = new Inbox();
      client.setReaderForService(service, inbox);
      assertTrue(inbox.started.await(20, TimeUnit.SECONDS));
      return inbox;
    }

    Object next() throws Exception
    {
      // Waits up to 60 seconds for the next notification and fails the test if none arrives.
      Object message = messages.poll(60, TimeUnit.SECONDS);
      assertNotNull(message);
      return message;
    }

    public void subscriptionStarted()
    {
      started.countDown();
    }

    public void subscriptionStoped()
    {
    }

    public void consumeNotification(Object message)
    {
      messages.add(message);
    }
  }
}
