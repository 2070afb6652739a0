package palio.modules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUpload;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.pelements.PSession;

/**
 * The Page module contains methods for manipulating a page's URL,
 * redirecting to another page/URL, writing binary data directly 
 * to the browser, etc.
 */
public final class Page extends Module implements Constants {

	static {
		// Runs once when the class is initialized and registers the module under the name "page".
		ModuleManager.registerModule("page", Page.class, ModuleManager.STANDARD);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	private static final String VERSION = "1.1.0";
	
  /**
   * Page's constructor.
   * 
   * @param inst the instance this module belongs to.
   */
	public Page(Instance inst) {
		super(inst);
	}
	
	/**
	 * Builds the base URL into buf. With no host and secure 0, only the request URI is written,
	 * which gives a URL relative to the current server. Otherwise a scheme and a host come first.
	 * A null host falls back to the request host.
	 */
	static void _hostURL(StringBuffer buf, Current current, int secure, String host) {
		if (host != null || secure != 0) {
			// A secure value of 1 forces https and -1 forces http. Any other value keeps the
			// protocol of the current request.
			switch (secure) {
			case 1:
				buf.append("https");
				break;
			case -1:
				buf.append("http");
				break;
			default:
				buf.append(current.getQueryProtocol());
			}
			buf.append("://");
			if (host != null)
				buf.append(host);
			else
				buf.append(current.getQueryHost());
		}
		// A null request URI adds nothing, rather than the text "null" that StringBuffer would
		// append.
		buf.append(current.getQueryURI() == null ? "" : current.getQueryURI());
	}
	
	/**
	 * Builds a URL that loads a script from the resource directory. It returns null for any client
	 * type other than "html".
	 */
	static String _jsURL(Object fileName) {
		Current current = Instance.getCurrent();
		Instance inst = current.getInstance();		
		StringBuffer buf = new StringBuffer(640);
		if ("html".equals(current.getClientType())) {
			_hostURL(buf, current, inst.mediaSecure(), inst.mediaHost());
			// x is read before the delete. The last three characters are then replaced by
			// "script?", so the query starts at x - 3 + 7 = x + 4.
			int x = buf.length(); // for HTTPaddCheckSum!!!
			buf.delete(x-3, x);
			buf.append("script?");
			x += 4;	// for HTTPaddCheckSum!!!
			buf.append("_Instance=").append(inst.getName());
			buf.append("&_fileName=").append(fileName);
			PSession session = current.getSession();
			if (session != null) {
				buf.append("&_SessionID=");
				buf.append(session.getID());
				buf.append("&_SessionKey=");
				buf.append(session.getKey());
			}
			// HTTPaddCheckSum gets the offset of the first query parameter. Every parameter
			// therefore has to be appended before this call.
			Utils.HTTPaddCheckSum(inst, buf, x);
			return buf.toString();
		}
		return null;
	}
	
	/**
	 * Unlike the other URL builders, this returns null when no current context or no instance is
	 * available.
	 */
	private static String _resourceURL(String fileName, String mime) {
		Current current = Instance.getCurrent();
		if (current == null)
			return null;		
		Instance inst = current.getInstance();
		if (inst == null)
			return null;		
		StringBuffer buf = new StringBuffer(640);
		if ("html".equals(current.getClientType())) {
			_hostURL(buf, current, inst.mediaSecure(), inst.mediaHost());
			// "resource?" has 9 characters, so the query starts at x - 3 + 9 = x + 6.
			int x = buf.length(); // for HTTPaddCheckSum!!!
			buf.delete(x-3, x);
			buf.append("resource?");
			x += 6;	// for HTTPaddCheckSum!!!
			buf.append("_Instance=").append(inst.getName());
			buf.append("&_fileName=").append(fileName);
			// _mimeType is left out entirely when mime is null.
			if (mime != null)
				buf.append("&_mimeType=").append(mime);
			PSession session = current.getSession();
			if (session != null) {
				buf.append("&_SessionID=");
				buf.append(session.getID());
				buf.append("&_SessionKey=");
				buf.append(session.getKey());
			}
			Utils.HTTPaddCheckSum(inst, buf, x);
			return buf.toString();
		}
		return null;
	}
	
	/**
	 * Page links use the run host and run security settings; the resource and media URLs use the
	 * media ones. The parameter order here is the order the checksum covers.
	 */
	static String _pageURL(Object id, Object rowID, String action, Object loginID, String addAttrs, String host) {
		Current current = Instance.getCurrent();
		Instance inst = current.getInstance();		
		StringBuffer buf = new StringBuffer(640);
		if ("html".equals(current.getClientType())) {
			_hostURL(buf, current, inst.runSecure(), inst.runHost());
			buf.append('?');
			// x points just past '?', which is where the checksummed query begins.
			int x = buf.length(); // for HTTPaddCheckSum!!!
			buf.append("_Instance=").append(inst.getName());
			buf.append("&_PageID=").append(id);
			if (action != null)
				buf.append("&_Action=").append(action);
			PSession session = current.getSession();
			if (session != null) {
				buf.append("&_SessionID=");
				buf.append(session.getID());
				buf.append("&_SessionKey=");
				buf.append(session.getKey());
			}
			if (loginID != null)
				buf.append("&_LoginID=").append(loginID);
			if (rowID != null)
				buf.append("&_RowID=").append(rowID);
			// addAttrs is appended as given. It must already start with "&" and be URL-encoded,
			// and it falls inside the checksummed range.
			if (addAttrs != null)
				buf.append(addAttrs);
			Utils.HTTPaddCheckSum(inst, buf, x);
			return buf.toString();
		}
		return null;
	}
	
	/**
	 * "media?" has 6 characters, so the query starts at x - 3 + 6 = x + 3.
	 */
	static String _mediaURL(String connectorName, String code, Object id) {
		Current current = Instance.getCurrent();
		Instance inst = current.getInstance();		
		StringBuffer buf = new StringBuffer(640);
		if ("html".equals(current.getClientType())) {
			_hostURL(buf, current, inst.mediaSecure(), inst.mediaHost());
			int x = buf.length(); // for HTTPaddCheckSum!!!
			buf.delete(x-3, x);
			buf.append("media?");
			x += 3;	// for HTTPaddCheckSum!!!
			
			buf.append("_Instance=").append(inst.getName());
			buf.append("&_Option=").append(code);
			if (connectorName != null)
				buf.append("&_Connector=").append(connectorName);
			buf.append("&_ID=").append(id);
			Utils.HTTPaddCheckSum(inst, buf, x);
			return buf.toString();
		}
		return null;
	}
	
	/**
	 * Always builds an absolute URL from the protocol, host and URI of the current request; the
	 * media host and media security settings play no part. Optional columns are left out when
	 * null.
	 */
	public static String mediaURL(String connectorName,
																String tableName, String colID, String colFileName,
																String colMimeType, String colLastUpdated, String colSize,
																String colContent, Object id) {
		Current current = Instance.getCurrent();
		Instance inst = current.getInstance();		
		StringBuffer buf = new StringBuffer(512);
		if ("html".equals(current.getClientType())) {
			buf.append(current.getQueryProtocol());
			buf.append("://").append(current.getQueryHost());
			buf.append(current.getQueryURI());
			int x = buf.length(); // for HTTPaddCheckSum!!!
			buf.delete(x-3, x);
			buf.append("media?");
			x += 3;	// for HTTPaddCheckSum!!!
			
			buf.append("_Instance=").append(inst.getName());
			buf.append("&_Option=").append("Other");
			if (connectorName != null)
				buf.append("&_Connector=").append(connectorName);
			buf.append("&_tableName=").append(tableName);
			buf.append("&_colID=").append(colID);
			if (colFileName!=null)
				buf.append("&_colFileName=").append(colFileName);
			if (colMimeType!=null)
				buf.append("&_colMimeType=").append(colMimeType);
			if (colLastUpdated != null)
				buf.append("&_colLastUpdated=").append(colLastUpdated);
			if (colSize != null)
				buf.append("&_colSize=").append(colSize);
			buf.append("&_colContent=").append(colContent);
			buf.append("&_ID=").append(id);
			Utils.HTTPaddCheckSum(inst, buf, x);
			return buf.toString();
		}
		return null;
	}
	
	/**
	 * Same as the previous overload but asks for a thumbnail. width and height are required.
	 */
	public static String mediaURL(String connectorName,
																String tableName, String colID, String colFileName,
																String colMimeType, String colLastUpdated, String colSize,
																String colContent, Object id,
																Long width, Long height,
																Long quality, Long interpolationType) {
		Current current = Instance.getCurrent();
		Instance inst = current.getInstance();		
		StringBuffer buf = new StringBuffer(512);
		if ("html".equals(current.getClientType())) {
			buf.append(current.getQueryProtocol());
			buf.append("://").append(current.getQueryHost());
			buf.append(current.getQueryURI());
			int x = buf.length(); // for HTTPaddCheckSum!!!
			buf.delete(x-3, x);
			buf.append("media?");
			x += 3;	// for HTTPaddCheckSum!!!
			
			buf.append("_Instance=").append(inst.getName());
			buf.append("&_Option=").append("Thumbnail");
			if (connectorName != null)
				buf.append("&_Connector=").append(connectorName);
			buf.append("&_tableName=").append(tableName);
			buf.append("&_colID=").append(colID);
			if (colFileName!=null)
				buf.append("&_colFileName=").append(colFileName);
			if (colMimeType!=null)
				buf.append("&_colMimeType=").append(colMimeType);
			if (colLastUpdated != null)
				buf.append("&_colLastUpdated=").append(colLastUpdated);
			if (colSize != null)
				buf.append("&_colSize=").append(colSize);
			buf.append("&_colContent=").append(colContent);
			buf.append("&_ID=").append(id);

			// Throwing here discards the partly built buffer, because it is local to this call.
			if (width == null)
				throw new IllegalArgumentException("width");
			buf.append("&_width=").append(width);
			if (height == null)
				throw new IllegalArgumentException("height");
			buf.append("&_height=").append(height);
			// A null quality becomes 100 and a null interpolationType becomes 2.
			buf.append("&_quality=").append(quality==null ? 100 : quality.intValue());
			buf.append("&_interpolationType=").append(interpolationType==null ? 2 : interpolationType.intValue());
			
			Utils.HTTPaddCheckSum(inst, buf, x);
			return buf.toString();
		}
		return null;
	}
	
	public static String mediaURL(Object id, Long width, Long height,
																Long quality, Long interpolationType) {
		// Uses the fixed p_media table and its column names. The MIME type column is passed as
		// null, so it is not sent.
		return mediaURL(null, "p_media", "id", "file_name",
				null, "last_updated", "doc_size", "content",
				id, width, height, quality, interpolationType);
	}		
	
	/**
	 * Generates an URL to download the corresponding media file
	 * from the Palio repository.
	 * 
	 * @param id an value of the ID IBOC column.
	 * @return an URL to download the corresponding media file
	 * from the Palio repository.
	 */
	public static String mediaURL(Object id) {
		// The connector is left unset and the option code is "Palio".
		return _mediaURL(null, "Palio", id);
	}
	
	/**
	 * Generates an URL to download a javascript file from
	 * the resource directory.
	 *
	 * @param fileName path name of the script, relative
	 * to the base resource directory.
	 * @return an URL to download the javascript file.
	 */
	public static String jsURL(Object fileName) {
		return _jsURL(fileName);
	}
	
	/**
	 * Generates an URL to download the specified file
	 * from the resource directory.
	 *
	 * @param fileName path name of the file, relative
	 * to the base resource directory.
	 * @return an URL to download the specified file.
	 */
	public static String resourceURL(String fileName) {
		return _resourceURL(fileName, null);
	}
	
	/**
	 * Generates an URL to download the specified file
	 * from the resource directory.
	 *
	 * @param fileName path name of the file, relative
	 * to the base resource directory.
	 * @param mimeType MIME content type of the file.
	 * @return an URL to download the specified file.
	 */
	public static String resourceURL(String fileName, String mimeType) {
		return _resourceURL(fileName, mimeType);
	}
	
	/**
	 * Generates an URL to download the Palio logo from
	 * the resource directory.
	 *
	 * @return an URL to download the Palio logo.
	 */
	public static String jPalioLogo() {
		// Same result as jPalioLogo(1).
		return _resourceURL("smedia/logo127x22.gif", "image/gif");
	}

	/**
	 * Generates an URL to download the Palio logo from
	 * the resource directory.
	 *
	 * @param logoSize one of following Long values:<br>
	 * <code>1</code> or null: big logo (127x22),<br>
	 * <code>2</code>: summary logo (63x22),<br>
	 * <code>3</code>: miniature logo (16x16). 
	 * @return an URL to download the Palio logo or null, when the logoSize
	 * contains an invalid value.
	 */
	public static String jPalioLogo(Long logoSize) {
		// A null size is treated as 1. Any value other than 1, 2 or 3 gives null.
		int size = logoSize!=null ? logoSize.intValue() : 1;
		switch (size) {
		case 1:
			return _resourceURL("smedia/logo127x22.gif", "image/gif");
		case 2:
			return _resourceURL("smedia/logo63x22.gif", "image/gif");
		case 3:
			return _resourceURL("smedia/logo16x16.gif", "image/gif");
		}
		return null;
	}
	
	public static String pageURL(String host, Object pageID, Object rowID, String addAttrs) {
		// Every pageURL overload passes on the current request's _LoginID, so the link carries it
		// forward. host overrides the run host.
		return _pageURL(pageID, rowID, null, Palio.getParam("_LoginID"), addAttrs,host);
	}
	
	/**
	 * Generates an URL to open the specified page in the same session.
	 * 
	 * @param host host name passed along with the page.
	 * @param pageID ID of the page.
	 * @param addAttrs additional URL query attributes in form <code>[&amp;PARAM1=val1[&amp;PARAM2=val2...]]</code>
	 * or null.
	 * @return an URL to open the specified page in the same session or null (when the target system is not the html browser).
	 */
	public static String pageURL(String host, Object pageID, String addAttrs) {
		return _pageURL(pageID, null, null, Palio.getParam("_LoginID"), addAttrs, host);
	}
	
	public static String pageURL(String host, Object pageID, Object rowID) {
		return _pageURL(pageID, rowID, null, Palio.getParam("_LoginID"), null, host);
	}
	
	public static String pageURL(String host, Object pageID) {
		return _pageURL(pageID, null, null, Palio.getParam("_LoginID"), null, host);
	}
	
	/**
	 * Generates an URL to open the specified page in the same session.
	 *  
	 * @param pageID ID of the page.
	 * @param rowID a value of the ID IBOC column of the selected row or null (if it is a case).
	 * @param addAttrs additional URL query attributes in form <code>[&amp;PARAM1=val1[&amp;PARAM2=val2...]]</code>
	 * or null.
	 * @return an URL to open the specified page in the same session or null (when the target system is not the html browser).
	 */
	public static String pageURL(Object pageID, Object rowID, String addAttrs) {		
		return _pageURL(pageID, rowID, null, Palio.getParam("_LoginID"), addAttrs,null);
	}
	
	/**
	 * Generates an URL to open the specified page in the same session.
	 * If you need to specify also an ID IBOC row (a value of the ID IBOC column), use {@link #pageURL(Object,Object,String)}.
	 * 
	 * @param pageID ID of the page.
	 * @param addAttrs additional URL query attributes in form <code>[&amp;PARAM1=val1[&amp;PARAM2=val2...]]</code>
	 * or null.
	 * @return an URL to open the specified page in the same session or null (when the target system is not the html browser).
	 */
	public static String pageURL(Object pageID, String addAttrs) {		
		return _pageURL(pageID, null, null, Palio.getParam("_LoginID"), addAttrs, null);
	}
	
	/**
	 * Generates an URL to open the specified page in the same session.
	 * If you need to specify additional URL query attributes, use {@link #pageURL(Object,Object,String)}.
	 * 
	 * @param pageID ID of the page.
	 * @param rowID a value of the ID IBOC column of the selected row or null (if it is a case).
	 * @return an URL to open the specified page in the same session or null (when the client system is 
	 * not an html browser).
	 */
	public static String pageURL(Object pageID, Object rowID) {		
		return _pageURL(pageID, rowID, null, Palio.getParam("_LoginID"), null, null);
	}

	/**
	 * Generates an URL to open the current page in the same session.
	 * If you need to open another page, use {@link #pageURL(Object,String)}
	 * or {@link #pageURL(Object)}.
	 * 
	 * @return an URL to open the current page in the same session.
	 */
	public static String pageURL() {		
		// Links back to the page that is being executed now.
		return _pageURL(Instance.getCurrent().getPageID(), null, null, Palio.getParam("_LoginID"), null, null);
	}

	/**
	 * Generates an URL to open the specified page in the same session.
	 * If you need to specify additional URL query attributes, use {@link #pageURL(Object,String)}.
	 * 
	 * @param pageID ID of the page.
	 * @return an URL to open the specified page in the same session or null (when the client system is 
	 * not an html browser).
	 */
	public static String pageURL(Object pageID) {		
		return _pageURL(pageID, null, null, Palio.getParam("_LoginID"), null, null);
	}

	/**
	 * Escapes the five characters that could end the text or the double-quoted attribute the value
	 * is written into. null is returned as null.
	 */
	private static String _escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Writes a page whose meta refresh, with a delay of 0, sends the browser to url. When html is
	 * given, its output goes into the same writer between the body tags.
	 */
	public static void redirectObject(String url, String title, PalioCode html) throws PalioException {
		PrintWriter out = Instance.getCurrent().getWriter();
		out.print("<html><head>");
		if (title != null) {
			out.print("<title>");
			out.print(_escapeHtml(title));
			out.print("</title>");
		}
		out.print("<meta http-equiv=\"refresh\" content=\"0; url=");
		out.print(_escapeHtml(url));
		out.print("\"/></head>");
		if (html != null) {
			out.print("<body>");
			PalioCompiler.execute(html.code);
			out.print("</body>");
		}
		out.print("</html>");
	}
	
	public static void redirectObject(String url, String title) throws PalioException {
		redirectObject(url, title, null);
	}
	
	public static void redirectObject(String url) throws PalioException {
		redirectObject(url, null);
	}
	
	public static void redirect(String url, String title, PalioCode html) throws PalioException {
		redirectObject(url, title, html);
	}
	
	public static void redirect(String url, String title) throws PalioException {
		redirectObject(url, title);
	}
	
	public static void redirect(String url) throws PalioException {
		redirectObject(url);
	}
	
	/**
	 * The writer is flushed if there is one. Otherwise the raw output stream is flushed. With
	 * neither, nothing happens.
	 */
	public static void flush() throws IOException {
		Current current = Instance.getCurrent();
		PrintWriter out = current.getWriter();
		if (out != null)
			out.flush();
		else {
			OutputStream os = current.getOutputStream();
			if (os != null)
				os.flush();
		}
	}
	
	public static String getHeader(String name) {
		Current current = Instance.getCurrent();
		HttpServletRequest req = current.getRequest();
		return req.getHeader(name);
	}
	
	public static Enumeration getHeaders(String name) {
		Current current = Instance.getCurrent();
		HttpServletRequest req = current.getRequest();
		return req.getHeaders(name);
	}
	
	public static void setHeader(String name, String value) {
		Current current = Instance.getCurrent();
		HttpServletResponse resp = current.getResponse();
		resp.setHeader(name, value);
	}
	
	public static void setDateHeader(String name, Date value) {
		Current current = Instance.getCurrent();
		HttpServletResponse resp = current.getResponse();
		// value must not be null. It is sent as milliseconds since the epoch.
		resp.setDateHeader(name, value.getTime());
	}
	
	public static void setLongHeader(String name, Long value) {
		Current current = Instance.getCurrent();
		HttpServletResponse resp = current.getResponse();
		// value must not be null. It is narrowed to int by intValue before it is sent.
		resp.setIntHeader(name, value.intValue());
	}
	
	public static void addHeader(String name, String value) {
		Current current = Instance.getCurrent();
		HttpServletResponse resp = current.getResponse();
		resp.addHeader(name, value);
	}
	
	public static void addDateHeader(String name, Date value) {
		Current current = Instance.getCurrent();
		HttpServletResponse resp = current.getResponse();
		resp.addDateHeader(name, value.getTime());
	}
	
	public static void addLongHeader(String name, Long value) {
		Current current = Instance.getCurrent();
		HttpServletResponse resp = current.getResponse();
		resp.addIntHeader(name, value.intValue());
	}
	
	public static String login(Object pageID, Object rowID, String addAttrs) throws PalioException {
		// The current page ID is sent as _LoginID, together with the action "Login".
		return _login(pageID, rowID, "Login", Instance.getCurrent().getPageID(), addAttrs,null);
	}
	
	public static String login(Object pageID, String addAttrs) throws PalioException {
		return _login(pageID, null, "Login", Instance.getCurrent().getPageID(), addAttrs,null);
	}

	public static String login(Object pageID, Object rowID) throws PalioException {
		return _login(pageID, rowID, "Login", Instance.getCurrent().getPageID(), null,null);
	}
	
	public static String login(Object pageID) throws PalioException {
		return _login(pageID, null, "Login", Instance.getCurrent().getPageID(), null,null);
	}
	
	/**
	 * pageID must not be null. A Number is used as is, and so is a string that parses as a long.
	 * Any other value is looked up as a page code.
	 */
	private static String _login(Object pageID, Object rowID, String action, Object loginID, String addAttrs,String host) throws PalioException {
		if (pageID instanceof Number)
			return _pageURL(pageID, rowID, action, loginID, addAttrs,host);
		else
			try {
				// The parsed value is only a test. The original pageID is the one placed in the
				// URL.
				Long.parseLong(pageID.toString());
				return _pageURL(pageID, rowID, action, loginID, addAttrs,host);
			} catch (NumberFormatException e) {
				// not numeric: treat it as a page code
				return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache().getPage(pageID.toString()), rowID, action, loginID, addAttrs,host);
			}
	}
	
	public static String logout(Object pageID, Object rowID, String addAttrs) throws PalioException {
		// Logout links never carry a _LoginID.
		return _login(pageID, rowID, "Logout", null, addAttrs,null);
	}
	
	public static String logout(Object pageID, String addAttrs) throws PalioException {
		return _login(pageID, null, "Logout", null, addAttrs,null);
	}

	public static String logout(Object pageID, Object rowID) throws PalioException {
		return _login(pageID, rowID, "Logout", null, null,null);
	}
	
	public static String logout(Object pageID) throws PalioException {
		return _login(pageID, null, "Logout", null, null,null);
	}
	
	public static String logout() {
		// The first _LoginPageID value must be a String holding a decimal number. When the
		// parameter is absent, a null page ID is passed on.
		Object[] loginPageArray = Instance.getCurrent().getParam("_LoginPageID");
		Object loginPageID = loginPageArray != null ? 
									new Long((String) loginPageArray[0]) : null;
		return _pageURL(loginPageID, null, "Logout", null, null,null);
	}
		
	public static void writeBinary(byte[] bytes) throws IOException {
		// A null array writes nothing. The bytes go to the raw output stream, not the writer.
		if (bytes == null)
			return;
		OutputStream os = Instance.getCurrent().getOutputStream();
		os.write(bytes);
	}
	
	public static void writeBinary(InputStream bytes) throws IOException {
		if (bytes == null)
			return;
		OutputStream os = Instance.getCurrent().getOutputStream();
		// Copies in 10240-byte chunks until read returns -1. The stream is not closed here, so the
		// caller still owns it.
		final int bufSize = 10240;
		byte[] buf = new byte[bufSize];
		int br;
		while ((br=bytes.read(buf)) != -1) {
			os.write(buf, 0, br);
		}
	}
	
	public static Boolean isUploadRequest() {
		return FileUpload.isMultipartContent(Instance.getCurrent().getRequest());
	}	
	
	public static String urlContent(String url) throws PalioException {
		return urlContent(url, null, null);
	}
	
	public static String urlContent(String url, String encoding) throws PalioException {
		return urlContent(url, null, null, encoding);
	}
	
	/**
	 * Reads the whole body of url as text. Any IOException is wrapped in PalioException.
	 */
	public static String urlContent(String url, String user, String password, String encoding) throws PalioException {
		StringBuffer content = new StringBuffer();
		BufferedReader reader = null;
		try {
			URL url2 = new URL(url);
			URLConnection uConn = url2.openConnection();
			// A Basic Authorization header is sent only when user is not empty. "user:password" is
			// Base64-encoded using the platform default charset.
			if (user != null && !"".equals(user)) {
				String userPassword = user + ":" + password;
				String credentials = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());
				uConn.setRequestProperty("Authorization", "Basic " + credentials);
			}
			// A null encoding means ISO-8859-2.
			reader = new BufferedReader(
								new InputStreamReader(uConn.getInputStream(), 
								encoding == null ? "ISO-8859-2" : encoding));
			String s;
			// readLine drops line terminators, so lines are joined with no separator: "a\nb" is
			// returned as "ab".
			while ((s=reader.readLine()) != null)
				content.append(s);
		} catch (IOException e) {
			throw new PalioException(e);
		} finally {
			// A failure while closing is ignored, so it cannot replace the content or the
			// exception already on its way out.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {	
			}
		}									
		return content.toString();
	}
	
	public static String urlContent(String url, String user, String password) throws PalioException {
		return urlContent(url, user, password, null);
	}
	
	public Boolean isProtected(Long pageID) throws PalioException {
		// The page counts as protected only when is_protected is exactly "Y".
		return "Y".equals(instance.getDataConnector()
				.readLine("select is_protected from p_pages where id = ?", new Object[] {pageID})[0])?
				   Boolean.TRUE : Boolean.FALSE;
	}
	
	public static void redirectHeader(String url) throws IOException {
		HttpServletResponse resp = Instance.getCurrent().getResponse();
		resp.sendRedirect(url);
	}
		
	public static void addCookie(String name, String value) {
		HttpServletResponse resp = Instance.getCurrent().getResponse();
		resp.addCookie(new Cookie(name, value));
	}
	
	/**
	 * Returns null, not an empty map, when the request has no cookies. When two cookies share a
	 * name, the later one wins.
	 */
	public static HashMap getCookies() {
		Current current = Instance.getCurrent();
		HttpServletRequest req = current.getRequest();
		Cookie[] cs = req.getCookies();
		if (cs == null || cs.length == 0)
			return null;
		final HashMap res = new HashMap(cs.length);
		for (int i = 0; i < cs.length; i++) {
			res.put(cs[i].getName(), cs[i].getValue());
		}
		return res;
	} 
	
	/**
	 * Returns null both when there are no cookies and when name is not among them.
	 */
	public static String getCookie(String name) {
		final HashMap cookies = getCookies();
		if (cookies != null)
			return (String) cookies.get(name);
		return null;
	}
	
	/**
	 * Like _pageURL, except the page is given by its code and resolved through the element cache.
	 * The "scheduler" client type also gets a URL.
	 */
	static String _url(String pageCode, Object rowID, String action, Object loginID, String addAttrs) throws PalioException {
		Current current = Instance.getCurrent();
		Instance inst = current.getInstance();		
		StringBuffer buf = new StringBuffer(640);
		if ("html".equals(current.getClientType()) ||
				"scheduler".equals(current.getClientType())) {
			_hostURL(buf, current, inst.runSecure(), inst.runHost());
			buf.append('?');
			int x = buf.length(); // for HTTPaddCheckSum!!!
			buf.append("_Instance=").append(inst.getName());
			buf.append("&_PageID=").append(inst.getElementByCodeCache().getPage(pageCode));
			if (action != null)
				buf.append("&_Action=").append(action);
			PSession session = current.getSession();
			if (session != null) {
				buf.append("&_SessionID=");
				buf.append(session.getID());
				buf.append("&_SessionKey=");
				buf.append(session.getKey());
			}
			if (loginID != null)
				buf.append("&_LoginID=").append(loginID);
			if (rowID != null)
				buf.append("&_RowID=").append(rowID);
			if (addAttrs != null)
				buf.append(addAttrs);
			Utils.HTTPaddCheckSum(inst, buf, x);
			return buf.toString();
		}
		return null;
	}
	
	public static String url(String pageCode, Object rowID, String addAttrs) throws PalioException {
		// All url overloads pass on the current request's _LoginID.
		return _url(pageCode, rowID, null, Palio.getParam("_LoginID"), addAttrs);
	}
	
	public static String url(String pageCode, String addAttrs) throws PalioException {
		return _url(pageCode, null, null, Palio.getParam("_LoginID"), addAttrs);
	}

	public static String url(String pageCode, Object rowID) throws PalioException {
		return _url(pageCode, rowID, null, Palio.getParam("_LoginID"), null);
	}
	
	public static String url(String pageCode) throws PalioException {
		return _url(pageCode, null, null, Palio.getParam("_LoginID"), null);
	}
	
}
