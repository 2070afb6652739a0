/*
 * Starts the global server configuration, an instance "servlet" from an inline configuration and
 * an embedded Jetty that maps PalioServlet to five URL suffixes. The tests drive it over HTTP and
 * check bodies, headers, status codes and database effects. start() writes each page through
 * page(), with a stored object of the same ID as its body, and gives a fresh user a role holding
 * the privilege that guards page 990104. Requests that need a checksum are built by url(). get()
 * does not follow redirects, so 302 answers can be checked. stop() removes the rows the class
 * created.
 */
package palio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.config.PalioConfig;
import palio.connectors.PalioConnectable;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.pelements.buffered.PBufferedResource;

/**
 * PalioServlet in an embedded Jetty, serving the instance "servlet" (PostgreSQL, rows 990100-990199).
 */
class PalioServletTest
{
  /**
   * Sessions use cookies and are bound to the client address (staticIP). Page 990101 is served
   * when no page ID is given. The admin credentials tell start() when the instance is up.
   */
  private static final String CONFIG =
    "<instance>"
    + "<connector name=\"palio\" url=\"" + TestInstance.URL + "\"><user>palio</user><password>palio</password></connector>"
    + "<session timeout=\"5\" cookies=\"true\" staticIP=\"true\"/>"
    + "<page default=\"990101\" max-age=\"7\" statistic=\"true\"/>"
    + "<admin user=\"admin\" password=\"admin-pw\"/>"
    + "</instance>";

  private static Server server;
  private static Instance inst;
  private static PalioConnectable db;
  private static String base;
  private static PUser user;
  /**
   * IDs of the privilege and role created in start() and removed in stop().
   */
  private static Long priv, role;

  /** A page (ID 990100+n, code SERVLET_n) whose body is the object of the same ID */
  private static void page(int n, String body, boolean isProtected, boolean noChecksum, String mime) throws Exception
  {
    // Page n uses 990100+n for both the page and its body object, so both are reached by one
    // number: n=3 gives page and object 990103, code SERVLET_3.
    Long id = Long.valueOf(990100 + n);
    db.write("insert into P_OBJECTS (ID, NAME, CODE, TAG, COMPRESSION) values (?, ?, ?, ?, 'N')",
             new Object[] {id, "SERVLET_" + n, "SERVLET_" + n, body});
    // The MIME type points at row 990100 (text/plain) only when mime is given; otherwise it stays
    // null, and such pages are expected to be served as text/html.
    db.write("insert into P_PAGES (ID, P_MIME_TYPE_ID, P_OBJECT_ID_BODY, NAME, CODE, IS_PROTECTED, NO_CHECKSUM, VISITED_COUNT)"
             + " values (?, ?, ?, ?, ?, ?, ?, 0)", new Object[] {id, mime != null ? Long.valueOf(990100) : null, id,
             "SERVLET_" + n, "SERVLET_" + n, isProtected ? "Y" : "N", noChecksum ? "Y" : "N"});
  }

  private static void clean() throws Exception
  {
    // Child rows go first (page privileges, then pages) over the whole 990100-990199 range;
    // start() also calls this before inserting, so rows of an aborted run do not clash.
    db.write("delete from P_PAGES_PRIVS where P_PAGE_ID between 990100 and 990199");
    db.write("delete from P_PAGES where ID between 990100 and 990199");
    db.write("delete from P_OBJECTS where ID between 990100 and 990199");
    db.write("delete from P_MEDIA where ID between 990100 and 990199");
    db.write("delete from P_MIME_TYPES where ID between 990100 and 990199");
  }

  @BeforeAll
  static void start() throws Exception
  {
    // the server's configuration (charset) as ContextListener starts it, from WEB-INF/config.xml in the base dir
    File dir = new File(PalioConfig.class.getResource("/").getFile()).getParentFile();
    // REPLACE_EXISTING lets repeated runs overwrite the earlier copy.
    Files.copy(Paths.get("src/main/webapp/WEB-INF/config.xml"), new File(dir, "config.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
    // Creates the lib directory in the same base directory; mkdir does nothing when it already
    // exists.
    new File(dir, "lib").mkdir();
    PalioConfig.initializeAndStartGlobalListeners();

    inst = TestInstance.start("servlet", CONFIG);
    // Polls every 100 ms, at most 300 times, so it waits up to 30 s.
    for (int i = 0; i < 300 && !inst.isAdminUser("admin", "admin-pw"); i++) // registered once the instance has started
      Thread.sleep(100);
    // Later writes go through this instance's connector, not through the "test" instance.
    db = inst.getPalioConnector();
    clean();
    db.write("insert into P_MIME_TYPES (ID, NAME, VALUE) values (990100, 'text', 'text/plain')");
    // Page 2 writes param a, a checked link to SERVLET_3 with b=2, and the code of page 990103
    // read by SQL, separated by "|".
    page(1, "default $palio.getParam(\"x\")", false, false, null);
    page(2, "<$palio.getParam(\"a\")|$page.url(\"SERVLET_3\", \"&b=2\")|$sql.read(\"r\", \"select CODE from P_PAGES where ID=990103\", {$r[0]})>",
         false, false, null);
    page(3, "three $palio.getParam(\"b\")", false, false, "text/plain");
    // Page 4 is protected and writes a logout link to page 5; page 5 needs no checksum and writes
    // the last error followed by a login link to page 4.
    page(4, "secret $page.logout(990105)", true, false, null);
    page(5, "login $error.getMessage() $page.login(990104)", false, true, null);
    page(6, "$page.setHeader(\"X-Servlet\", \"h\")$page.addCookie(\"c\", \"v\")[$page.getCookie(\"c\")]"
         + "$page.redirectHeader($page.pageURL(990101))", false, false, null);
    // Page 7 writes four space-separated URLs (media, thumbnail, logo resource, missing script),
    // which the media and resource tests split and request in that order.
    page(7, "$page.mediaURL(990100) $page.mediaURL(990100, 4, 2, 90, 2) $page.jPalioLogo(3) $page.jsURL(\"nosuch.js\")",
         false, false, null);
    page(8, "$page.writeBinary($palio.toBytes(\"bin\"))", false, false, "text/plain");
    page(9, "$page.pageURL(990103, \"&b=zółw\")|$page.login(990105, \"&b=4\")|$page.logout(990105, \"&b=5\")", false, false, null);
    // Page 8 is marked binary, so its writeBinary output is expected as raw bytes with type
    // text/plain.
    db.write("update P_PAGES set IS_BINARY='Y' where ID=990108");
    // Page 3 gets IS_NO_REFRESH, and the first test expects it served with Cache-Control max-age=7
    // rather than no-cache.
    db.write("update P_PAGES set IS_NO_REFRESH='Y' where ID=990103");

    // The user gets the privilege only through the role, and page 990104 requires it, so that page
    // opens only in this user's session.
    priv = db.getFreePrivID();
    db.createPriv(priv, "SERVLET_PRIV_" + priv, null);
    role = db.getFreeRoleID();
    db.createRole(role, "SERVLET_ROLE_" + role, "servlet", null);
    db.addPrivToRole(role, priv);
    db.write("insert into P_PAGES_PRIVS (P_PAGE_ID, P_PRIV_ID) values (990104, ?)", new Object[] {priv});
    user = new PUser(inst, "servletuser" + System.nanoTime(), "pw");
    user.addRole(role, null);

    // Port 0 lets Jetty pick a free port, which is read back from getURI() to build base.
    server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.setResourceBase("src/main/webapp");
    // Every suffix is mapped to the same servlet; static files come from src/main/webapp.
    for (String suffix : new String[] {"run", "media", "script", "resource", "imgbuff"})
      context.addServlet(PalioServlet.class, "*." + suffix);
    server.setHandler(context);
    server.start();
    // Appending a suffix and a query to base gives a path such as /palio/html.run?..., matched by
    // the "*.run" mapping.
    base = "http://127.0.0.1:" + server.getURI().getPort() + "/palio/html.";
  }

  @AfterAll
  static void stop() throws Exception
  {
    // Sessions and role links go before the user, and the privilege is taken off the role before
    // the privilege and the role are deleted.
    server.stop();
    clean();
    db.write("delete from P_SESSIONS where P_USER_ID=?", new Object[] {user.getID()});
    db.write("delete from P_USERS_ROLES_REGIONS where P_USER_ID=?", new Object[] {user.getID()});
    db.write("delete from P_USERS where ID=?", new Object[] {user.getID()});
    db.remPrivFromRole(role, priv);
    db.deletePriv(priv);
    db.deleteRole(role);
  }

  /** URL of the handler with the query and its checksum, as Page builds them */
  private static String url(String suffix, String query)
  {
    StringBuffer sb = new StringBuffer(base + suffix + "?");
    // x marks where the query begins, right after "?", so the checksum added by HTTPaddCheckSum
    // covers "_Instance=servlet" and everything after it.
    int x = sb.length();
    sb.append("_Instance=servlet").append(query);
    Utils.HTTPaddCheckSum(inst, sb, x);
    return sb.toString();
  }

  private static HttpURLConnection get(String url, String cookie, String form) throws Exception
  {
    // Only spaces are escaped, as "%20", so "a=x y" reaches the page as "x y".
    HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
    // Redirects are not followed, so a 302 status and its Location header can be checked.
    c.setInstanceFollowRedirects(false);
    if (cookie != null)
      c.setRequestProperty("Cookie", cookie);
    if (form != null)
    {
      // Writing a body makes HttpURLConnection send a POST; the form goes as UTF-8.
      c.setDoOutput(true);
      c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    return c;
  }

  private static byte[] bytes(HttpURLConnection c) throws Exception
  {
    // Answers of 400 and above are read from the error stream, because getInputStream throws for
    // them.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return in.readAllBytes();
  }

  private static String text(HttpURLConnection c) throws Exception
  {
    return new String(bytes(c), StandardCharsets.UTF_8);
  }

  private static String text(String url) throws Exception
  {
    return text(get(url, null, null));
  }

  @Test
  void servesDefaultPageAndPageByIdWithParamsLinksAndSql() throws Exception
  {
    // VISITED_COUNT is read first so the count can be expected one higher afterwards; the request
    // gives no _PageID and no checksum, so the default page 990101 answers.
    Long visited = (Long) db.readLine("select VISITED_COUNT from P_PAGES where ID=990101")[0];
    HttpURLConnection c = get(base + "run?_Instance=servlet&x=1", null, null);
    assertEquals("default 1", text(c));
    assertTrue(c.getContentType().startsWith("text/html"), c.getContentType());
    assertEquals("no-cache", c.getHeaderField("Cache-Control"));
    assertEquals(visited + 1, db.readLine("select VISITED_COUNT from P_PAGES where ID=990101")[0]);

    String out = text(url("run", "&_PageID=990102&a=x y"));
    String link = "/palio/html.run?_Instance=servlet&_PageID=990103&b=2&_CheckSum=";
    assertTrue(out.startsWith("<x y|" + link) && out.endsWith("|SERVLET_3>"), out);
    // The link written by page 2 lies between its first and last "|"; requesting it unchanged,
    // checksum included, gives page 3 with b=2.
    c = get("http://127.0.0.1:" + server.getURI().getPort() + out.substring(out.indexOf('|') + 1, out.lastIndexOf('|')), null, null);
    assertEquals("three 2", text(c));
    assertTrue(c.getContentType().startsWith("text/plain"), c.getContentType());
    assertEquals("max-age=7", c.getHeaderField("Cache-Control"));
  }

  @Test
  void loginLogoutAndProtectedPage() throws Exception
  {
    // Without a session the protected page shows the login page named by _LoginPageID; the error
    // message is still empty, hence the two spaces after "login".
    String out = text(url("run", "&_PageID=990104&_LoginPageID=990105"));
    assertTrue(out.startsWith("login  /palio/html.run?_Instance=servlet&_PageID=990104&_Action=Login&_LoginID=990105&"), out);
    // Keeps what follows "/html." and puts base in front, turning the path written by the page
    // into a full URL.
    String login = base + out.substring(out.indexOf("/html.") + 6);

    // A wrong password shows the login page again, now with the BadLogin error.
    assertTrue(text(get(login, null, "_Login=" + user.getName() + "&_Password=bad")).startsWith("login BadLogin "));

    // A correct POST logs in and answers with the protected page itself.
    HttpURLConnection c = get(login, null, "_Login=" + user.getName() + "&_Password=pw");
    out = text(c);
    assertTrue(out.startsWith("secret /palio/html.run?_Instance=servlet&_PageID=990105&_Action=Logout&_SessionID="), out);
    // The session cookie starts with the instance name, and sending it back alone opens the
    // protected page again.
    String cookie = c.getHeaderField("Set-Cookie");
    assertTrue(cookie.startsWith("servlet"), cookie);
    assertTrue(text(get(url("run", "&_PageID=990104&_LoginPageID=990105"), cookie, null)).startsWith("secret "));

    // Following the logout link ends the session, so the same cookie no longer opens page 990104.
    assertTrue(text(base + out.substring(out.indexOf("/html.") + 6)).startsWith("login "));
    assertTrue(text(get(url("run", "&_PageID=990104&_LoginPageID=990105"), cookie, null)).startsWith("login "));
  }

  @Test
  void servesRepositoryMediaOtherTablesAndThumbnails() throws Exception
  {
    // A 40×10 PNG is stored as media 990100 with MIME type 990101.
    BufferedImage img = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    db.write("insert into P_MIME_TYPES (ID, NAME, VALUE) values (990101, 'png', 'image/png')");
    db.write("insert into P_MEDIA (ID, P_MIME_TYPE_ID, NAME, CODE, FILE_NAME, LAST_UPDATED, DOC_SIZE, CONTENT)"
             + " values (990100, 990101, 'image/png', 'SERVLET_MEDIA', 'a.png', now(), ?, ?)", new Object[] {Long.valueOf(png.size()), png.toByteArray()});

    String[] urls = text(url("run", "&_PageID=990107")).split(" ");
    // urls[0] is the plain media URL and must return the exact PNG bytes with their MIME type.
    HttpURLConnection c = get(base + urls[0].substring(urls[0].indexOf("/html.") + 6), null, null);
    assertArrayEquals(png.toByteArray(), bytes(c));
    assertEquals("image/png", c.getContentType());

    // _Option=Other reads a row of any table through the given column names; here they point back
    // at P_MEDIA.
    c = get(url("media", "&_Option=Other&_tableName=p_media&_colID=id&_colMimeType=name&_colSize=doc_size"
                + "&_colContent=content&_ID=990100"), null, null);
    assertArrayEquals(png.toByteArray(), bytes(c));
    assertEquals("image/png", c.getContentType());

    c = get(url("media", "&_Option=Other&_tableName=p_media&_colID=id&_colContent=content&_ID=990100"), null, null);
    assertArrayEquals(png.toByteArray(), bytes(c), "no size column");

    // urls[1] is the thumbnail: 40×10 fitted into 4×2 keeps the 4:1 ratio, giving 4×1, served as
    // JPEG.
    c = get(base + urls[1].substring(urls[1].indexOf("/html.") + 6), null, null);
    BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(bytes(c)));
    assertEquals("image/jpeg", c.getContentType());
    assertEquals(4, thumb.getWidth());
    assertEquals(1, thumb.getHeight());
  }

  @Test
  void servesResourcesAndBufferedResourcesOnce() throws Exception
  {
    String[] urls = text(url("run", "&_PageID=990107")).split(" ");
    // urls[2] is the logo resource, a 16-pixel-wide GIF; urls[3] names a script that does not
    // exist and gets 404.
    HttpURLConnection c = get(base + urls[2].substring(urls[2].indexOf("/html.") + 6), null, null);
    assertEquals("image/gif", c.getContentType());
    assertEquals(16, ImageIO.read(new ByteArrayInputStream(bytes(c))).getWidth());
    assertEquals(404, get(base + urls[3].substring(urls[3].indexOf("/html.") + 6), null, null).getResponseCode());

    // The imgbuff handler serves a buffered resource once under its key and then removes it, so
    // the second request gets 404 and get returns null.
    String key = inst.getPBuffer().put(new PBufferedResource()
    {
      public String getMimeType() { return "text/csv"; }
      public byte[] getContent() { return "a;b".getBytes(); }
    });
    c = get(url("imgbuff", "&_RowID=" + key), null, null);
    assertEquals("a;b", text(c));
    assertEquals("text/csv", c.getContentType());
    assertEquals(404, get(url("imgbuff", "&_RowID=" + key), null, null).getResponseCode());
    assertNull(inst.getPBuffer().get(key));
  }

  @Test
  void scriptSetsHeadersAndCookiesAndRedirects() throws Exception
  {
    // Page 6 sets a header and a cookie, then answers 302 with an absolute Location on page 990101
    // and the same port; that page prints nothing after "default " because x is absent.
    HttpURLConnection c = get(url("run", "&_PageID=990106"), "c=old", null);
    assertEquals(302, c.getResponseCode());
    assertEquals("h", c.getHeaderField("X-Servlet"));
    assertTrue(c.getHeaderField("Set-Cookie").startsWith("c=v"));
    String location = c.getHeaderField("Location");
    assertTrue(location.startsWith("http://127.0.0.1:" + server.getURI().getPort() + "/palio/html.run?_Instance=servlet&_PageID=990101&"), location);
    assertEquals("default ", text(location));

    // The binary page sends the bytes of "bin" as text/plain.
    c = get(url("run", "&_PageID=990108"), null, null);
    assertEquals("bin", text(c));
    assertEquals("text/plain", c.getContentType());
  }

  @Test
  void overloadedLinksCarryTheirAttributesAndOpenPercentEncoded() throws Exception
  {
    String out = text(url("run", "&_PageID=990109"));
    // The extra attribute goes into the link unencoded, and the link carries no _RowID.
    assertTrue(out.startsWith("/palio/html.run?_Instance=servlet&_PageID=990103&b=zółw&") && !out.contains("_RowID"), out);
    String link = base + out.substring(out.indexOf("/html.") + 6, out.indexOf('|'));
    // The percent-encoded value still matches the checksum computed on "zółw", while another word
    // in its place fails it with 403.
    assertEquals("three zółw", text(link.replace("zółw", URLEncoder.encode("zółw", StandardCharsets.UTF_8))));
    assertEquals(403, get(link.replace("zółw", URLEncoder.encode("żółw", StandardCharsets.UTF_8)), null, null).getResponseCode());
  }

  @Test
  void wrongChecksumUnknownInstanceAndSessionFromAnotherAddressAreRefused() throws Exception
  {
    // Changing a=1 to a=2 after the checksum was computed gives 403.
    String good = url("run", "&_PageID=990102&a=1");
    HttpURLConnection c = get(good.replace("a=1", "a=2"), null, null);
    assertEquals(403, c.getResponseCode());
    assertTrue(text(c).contains("Wrong address (checksum)"));
    // The media handler checks too: putting "1" before the ID breaks the checksum.
    assertEquals(403, get(url("media", "&_Option=Palio&_ID=990100").replace("_ID=", "_ID=1"), null, null).getResponseCode());
    assertEquals(404, get(base + "run?_Instance=nosuch", null, null).getResponseCode());
    // Page 990105 is marked NO_CHECKSUM, so it opens without _CheckSum.
    assertTrue(text(base + "run?_Instance=servlet&_PageID=990105").startsWith("login "), "no-checksum page");

    PSession other = inst.login(user.getName(), "pw", "10.1.2.3", null, null);
    assertNotNull(other);
    String session = "&_SessionID=" + other.getID() + "&_SessionKey=" + other.getKey();
    assertTrue(text(url("run", "&_PageID=990104&_LoginPageID=990105" + session)).startsWith("login "));
    other.logout();
  }
}
