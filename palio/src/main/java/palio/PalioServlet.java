package palio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.pelements.PMedia;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.buffered.PBufferedResource;

/**
 * Web front end of jPALIO. The page URI ends in a 3-letter suffix (<code>.../html.run</code>);
 * <code>palio.modules.Page</code> and <code>PBuffer</code> build the other URLs by replacing it with
 * <code>media</code>, <code>script</code>, <code>resource</code> or <code>imgbuff</code>, so the
 * handler is chosen by the suffix. Every request names its instance by <code>_Instance</code> and
 * carries the checksum of its query (<code>Utils.HTTPaddCheckSum</code>); only a page request without
 * <code>_PageID</code> (the default page) or for a no-checksum page goes without it.
 */
public final class PalioServlet extends HttpServlet
{
  /**
   * Folder of the web application holding the files of <code>Page.jsURL/resourceURL/jPalioLogo</code>
   */
  public static final String RESOURCES = "/WEB-INF/resources/";

  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // This must come before the first getParameter, or the container decodes parameters with its
    // own default charset.
    request.setCharacterEncoding(PalioConfig.getCharset());
    Instance instance = Instance.getInstance(request.getParameter("_Instance"));
    if (instance == null)
    {
      error(response, HttpServletResponse.SC_NOT_FOUND, "No instance", request.getParameter("_Instance"));
      return;
    }
    String uri = request.getRequestURI();
    // The text after the last dot picks the handler: ".../html.run" gives "run".
    String suffix = uri.substring(uri.lastIndexOf('.') + 1);
    try
    {
      // Page requests check the checksum themselves, because the default page and no-checksum
      // pages go without it.
      if (suffix.equals("run"))
        page(instance, request, response);
      else if (verified(instance, request, response))
      {
        if (suffix.equals("media"))
          media(instance, request, response);
        else if (suffix.equals("script") || suffix.equals("resource"))
          resource(request, response);
        else if (suffix.equals("imgbuff"))
          buffered(instance, request, response);
        else
          error(response, HttpServletResponse.SC_NOT_FOUND, "No handler", uri);
      }
    }
    catch (Exception e)
    {
      Logger.error(instance, "Request " + uri + "?" + request.getQueryString(), e);
      // Once the response is committed its status can no longer change, so the error is only
      // logged.
      if (!response.isCommitted())
        error(response, HttpServletResponse.SC_NOT_FOUND, e instanceof PalioException ? e.getMessage() : "Not found", null);
    }
  }

  /**
   * Page by <code>_PageID</code> (or the instance's default page) after the login/logout action,
   * run through a <code>Current</code> of the request
   */
  private void page(Instance instance, HttpServletRequest request, HttpServletResponse response)
    throws PalioException, IOException
  {
    String id = request.getParameter("_PageID");
    // Both a missing _PageID and the text "null" select the instance's default page.
    PPage page = instance.getPage(id == null || id.equals("null") ? null : new Long(id)); // Page.logout() without _LoginPageID
    // The checksum is checked for the page asked for, before a failed login can switch to the
    // login form's page.
    if (id != null && !page.noChecksum() && !verified(instance, request, response))
      return;

    PSession session = session(instance, request);
    PalioException loginError = null;
    String action = request.getParameter("_Action");
    if ("Login".equals(action))
      try
      {
        session = instance.login(request.getParameter("_Login"), request.getParameter("_Password"),
                                 request.getRemoteAddr(), headers(instance, request), session);
        // The session cookie is set only after a successful login.
        if (instance.isSessionCookies())
          Utils.loginCookies(response, instance.getName(), session);
      }
      catch (PalioException e)
      {
        // back to the page of the login form (Page.login passes it as _LoginID), the error kept for $error
        loginError = e;
        if (request.getParameter("_LoginID") != null)
          page = instance.getPage(new Long(request.getParameter("_LoginID")));
      }
    else if ("Logout".equals(action) && session != null)
    {
      session.logout();
      session = null;
    }

    // Without access the login page is served instead. If that page is protected too, the answer
    // is 403.
    if (page.isProtected() && !page.canAccess(session))
    {
      // the login page: _LoginPageID, else the page of the login form that the links carry on (_LoginID)
      String login = request.getParameter("_LoginPageID");
      if (login == null)
        login = request.getParameter("_LoginID");
      // With neither parameter this is the default page.
      page = instance.getPage(login != null ? new Long(login) : null);
      if (page.isProtected() && !page.canAccess(session))
      {
        error(response, HttpServletResponse.SC_FORBIDDEN, "No access to page", id);
        return;
      }
    }

    if (page.isNoRefresh())
      response.setHeader("Cache-Control", "max-age=" + instance.getMaxAge());
    else
      Utils.HttpNoCache(response);
    // Text pages get the server charset and text/html. A page's own MIME type then overrides the
    // type.
    if (page.isNotBinary())
    {
      response.setCharacterEncoding(PalioConfig.getCharset());
      response.setContentType("text/html");
    }
    String mimeType = page.getMimeType();
    if (mimeType != null)
      response.setContentType(mimeType);

    // Only one of writer and output is set, matching isNotBinary. A response gives either its
    // writer or its stream, not both.
    PrintWriter writer = page.isNotBinary() ? response.getWriter() : null;
    OutputStream output = page.isNotBinary() ? null : response.getOutputStream();
    Current current = new Current(instance, request, response, writer, output, session, page.getID());
    current.setLastException(loginError);
    // The Current is bound to this thread for the page's scripts and cleared in finally, so a
    // pooled thread does not carry it into the next request.
    Instance.setCurrent(current);
    try
    {
      page.writeHeader();
      page.writeBody();
    }
    catch (Exception e)
    {
      Logger.error(instance, "Page " + page.getID(), e);
      // The error goes into the page output, because part of the page may already have been sent.
      current.writeError("Page", page.getID(), e.getMessage(), null, e);
    }
    finally
    {
      Instance.setCurrent(null);
    }
    // The page may have logged the session out, so only a live session is activated.
    if (session != null && session.isAlive())
      session.activate();
  }

  /**
   * Session of the request: from <code>_SessionID/_SessionKey</code> or, when the instance keeps
   * sessions in cookies, from a cookie named instance name + session ID; with the static IP check
   * a session opened from another address is not taken
   */
  private static PSession session(Instance instance, HttpServletRequest request)
  {
    PSession session = null;
    String id = request.getParameter("_SessionID");
    if (id != null)
      session = instance.getSession(new Long(id), request.getParameter("_SessionKey"));
    else if (instance.isSessionCookies() && request.getCookies() != null)
    {
      Cookie[] cookies = request.getCookies();
      String name = instance.getName();
      for (int i = 0; i < cookies.length && session == null; i++)
        if (cookies[i].getName().startsWith(name) && cookies[i].getName().substring(name.length()).matches("\\d+"))
          session = instance.getSession(new Long(cookies[i].getName().substring(name.length())), cookies[i].getValue());
    }
    // With the static IP check, a session opened from another address counts as no session.
    if (session != null && instance.isSessionStaticIP() && !request.getRemoteAddr().equals(session.getClientIP()))
      return null;
    return session;
  }

  /**
   * Request headers kept with a new session (<code>&lt;session&gt;&lt;header name column/&gt;</code>)
   */
  private static HashMap headers(Instance instance, HttpServletRequest request)
  {
    HashMap headers = instance.getRequestHeaders();
    if (headers == null)
      return null;
    // The configured map is copied so this request's values do not overwrite it. A header the
    // request lacks gets null.
    headers = new HashMap(headers);
    for (Iterator i = headers.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry e = (Map.Entry) i.next();
      e.setValue(request.getHeader((String) e.getKey()));
    }
    return headers;
  }

  /**
   * Media: <code>_Option=Palio</code> repository media by <code>_ID</code>, <code>Other</code> from
   * any table, <code>Thumbnail</code> a JPEG scaled to fit <code>_width</code> x <code>_height</code>
   */
  private void media(Instance instance, HttpServletRequest request, HttpServletResponse response)
    throws PalioException, IOException
  {
    String option = request.getParameter("_Option");
    // A missing or non-numeric _ID throws here and ends as a 404 in service.
    Long id = new Long(request.getParameter("_ID"));
    PMedia media;
    if ("Palio".equals(option))
      media = instance.getMedia(id);
    else if ("Other".equals(option))
      media = new PMedia(instance, request.getParameter("_Connector"), request.getParameter("_tableName"),
                         request.getParameter("_colID"), request.getParameter("_colFileName"),
                         request.getParameter("_colMimeType"), request.getParameter("_colLastUpdated"),
                         request.getParameter("_colSize"), request.getParameter("_colContent"), id);
    else if ("Thumbnail".equals(option))
      // the constructor takes the height before the width
      media = new PMedia(instance, request.getParameter("_Connector"), request.getParameter("_tableName"),
                         request.getParameter("_colID"), request.getParameter("_colFileName"),
                         request.getParameter("_colMimeType"), request.getParameter("_colLastUpdated"),
                         request.getParameter("_colSize"), request.getParameter("_colContent"), id,
                         new Long(request.getParameter("_height")), new Long(request.getParameter("_width")),
                         new Long(request.getParameter("_quality")), new Long(request.getParameter("_interpolationType")));
    else
    {
      error(response, HttpServletResponse.SC_NOT_FOUND, "No media option", option);
      return;
    }
    response.setHeader("Cache-Control", "max-age=" + instance.getMaxAge());
    if (media.getLastUpdated() != null)
      response.setDateHeader("Last-Modified", media.getLastUpdated().getTime());
    // Thumbnails are always served as JPEG, whatever the stored MIME type.
    write(response, "Thumbnail".equals(option) ? "image/jpeg" : media.getMimeType(), media.getContent());
  }

  /**
   * Script or resource file <code>_fileName</code> of the resource folder, of type
   * <code>_mimeType</code> or the one its name tells
   */
  private void resource(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String fileName = request.getParameter("_fileName");
    InputStream in = getServletContext().getResourceAsStream(RESOURCES + fileName);
    if (in == null)
    {
      error(response, HttpServletResponse.SC_NOT_FOUND, "No file", fileName);
      return;
    }
    try
    {
      String mimeType = request.getParameter("_mimeType");
      write(response, mimeType != null ? mimeType : getServletContext().getMimeType(fileName), in.readAllBytes());
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Resource put into the instance's <code>PBuffer</code>, by <code>_RowID</code>; served once
   */
  private void buffered(Instance instance, HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // get removes the entry, so a second request for the same _RowID finds null and ends as a 404
    // in service.
    PBufferedResource res = (PBufferedResource) instance.getPBuffer().get(request.getParameter("_RowID"));
    write(response, res.getMimeType(), res.getContent());
  }

  private static boolean verified(Instance instance, HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    String query = request.getQueryString();
    try
    {
      try
      {
        // The query is tried first as received. In the fallback, '+' becomes "%2B" before
        // decoding, so a literal plus stays a plus instead of turning into a space.
        Utils.HTTPverifyCheckSum(instance, query);
      }
      catch (PalioException e)
      {
        // the link as it was made: a browser sends its other characters percent-encoded
        Utils.HTTPverifyCheckSum(instance, URLDecoder.decode(query.replace("+", "%2B"), PalioConfig.getCharset()));
      }
      return true;
    }
    catch (PalioException e)
    {
      error(response, HttpServletResponse.SC_FORBIDDEN, e.getMessage(), null);
      return false;
    }
  }

  private static void write(HttpServletResponse response, String mimeType, byte[] content) throws IOException
  {
    if (mimeType != null)
      response.setContentType(mimeType);
    if (content != null)
    {
      // The length is set from the byte array. Null content sends an empty body with only the type
      // set.
      response.setContentLength(content.length);
      response.getOutputStream().write(content);
    }
  }

  private static void error(HttpServletResponse response, int status, String message, Object parameter)
    throws IOException
  {
    // reset drops the headers and any buffered body set so far. It fails on a committed response,
    // which is why service checks isCommitted first.
    response.reset();
    response.setStatus(status);
    Utils.HttpTextHeader(response);
    ErrorFormatter.HTML_STYLE.writeError(response.getWriter(), message, parameter, null, null, null);
  }
}
