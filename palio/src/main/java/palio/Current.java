package palio;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.pelements.PSession;

/**
 * Execution context of one thread (a request, a scheduled task, a designer call):
 * instance, request parameters, the called object with its arguments and locals,
 * the output, the last error and how errors are written.
 * <br>Kept per thread by <code>Instance.getCurrent()/setCurrent()</code>.
 */
public final class Current
{
  private final Instance instance;
  private final ErrorFormatter errorFormatter;
  private final String clientType;
  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final PSession session;
  private final Long pageID;
  private final OutputStream outputStream;
  private PrintWriter writer;

  /**
   * Parameter name mapped to Object[] values. Always accessed under its own lock.
   */
  private final HashMap params;
  private final HashMap locals = new HashMap(); // locals outside of any object call
  private ObjectExecutionContext objectExecutionContext;
  private Throwable lastException;

  /**
   * Context of work without a request (scheduler, preloading); its output is discarded
   */
  public Current(Instance instance)
  {
    this(instance, ErrorFormatter.HTML_STYLE);
  }

  /**
   * Context of work without a request whose errors are written by the given formatter
   */
  public Current(Instance instance, ErrorFormatter errorFormatter)
  {
    this.instance = instance;
    this.errorFormatter = errorFormatter;
    this.clientType = Instance.SCHEDULER;
    this.request = null;
    this.response = null;
    this.session = null;
    this.pageID = null;
    this.outputStream = null;
    // Without a request the context starts with no parameters and no output.
    this.params = new HashMap();
  }

  /**
   * Context of a page request
   * @param writer output of a text page (or null)
   * @param outputStream output of a binary page (or null)
   */
  public Current(Instance instance, HttpServletRequest request, HttpServletResponse response,
                 PrintWriter writer, OutputStream outputStream, PSession session, Long pageID)
  {
    this.instance = instance;
    this.errorFormatter = ErrorFormatter.HTML_STYLE;
    this.clientType = Instance.HTML;
    this.request = request;
    this.response = response;
    this.writer = writer;
    this.outputStream = outputStream;
    this.session = session;
    this.pageID = pageID;
    this.params = new HashMap();
    // The request must not be null here. Each String[] is copied into an Object[] so request
    // values share one array type with values later stored by setParam.
    for (Iterator i = request.getParameterMap().entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry e = (Map.Entry) i.next();
      String[] values = (String[]) e.getValue();
      Object[] param = new Object[values.length];
      System.arraycopy(values, 0, param, 0, values.length);
      params.put(e.getKey(), param);
    }
  }

  /**
   * Copy of the context for another thread (<code>$executeThread</code>): same request data,
   * own parameters and locals, no output until one is set
   */
  public Current(Current current)
  {
    this.instance = current.instance;
    this.errorFormatter = current.errorFormatter;
    this.clientType = current.clientType;
    this.request = current.request;
    this.response = current.response;
    this.session = current.session;
    this.pageID = current.pageID;
    // The copy gets no stream, and its writer stays null until setWriter, so errors go to the log.
    this.outputStream = null;
    // The source context may still be running in its own thread, so its maps are read under their
    // locks. The copies are shallow: value arrays and local objects stay shared.
    synchronized (current.params)
    {
      this.params = new HashMap(current.params);
    }
    synchronized (current.locals)
    {
      this.locals.putAll(current.locals);
    }
    this.objectExecutionContext = current.objectExecutionContext != null ? current.objectExecutionContext.copy() : null;
  }

  public Instance getInstance() { return instance; }
  public String getClientType() { return clientType; }
  public Long getPageID() { return pageID; }
  public PSession getSession() { return session; }
  public HttpServletRequest getRequest() { return request; }
  public HttpServletResponse getResponse() { return response; }

  public String getQueryProtocol()
  {
    return request != null ? request.getScheme() : null;
  }

  public String getQueryHost()
  {
    if (request == null)
      return null;
    int port = request.getServerPort();
    // The port is shown only when it is not the scheme default, e.g. http on 8080 gives
    // "host:8080", https on 443 gives "host". A port of 0 or less is never shown.
    boolean defaultPort = port <= 0 || ("http".equals(request.getScheme()) && port == 80)
                          || ("https".equals(request.getScheme()) && port == 443);
    return defaultPort ? request.getServerName() : request.getServerName() + ':' + port;
  }

  public String getQueryURI()
  {
    return request != null ? request.getRequestURI() : null;
  }

  public PrintWriter getWriter() { return writer; }
  public void setWriter(PrintWriter writer) { this.writer = writer; }
  public OutputStream getOutputStream() { return outputStream; }

  public Object[] getParam(String name)
  {
    synchronized (params)
    {
      return (Object[]) params.get(name);
    }
  }

  public void setParam(String name, Object[] value)
  {
    synchronized (params)
    {
      params.put(name, value);
    }
  }

  private HashMap localsMap()
  {
    // Inside an object call, locals live in that call's context. Outside any call they live in
    // this context's own map. The same name can hold different values at each level.
    return objectExecutionContext != null ? objectExecutionContext.getLocals() : locals;
  }

  public Object getLocalParam(String name)
  {
    HashMap map = localsMap();
    synchronized (map)
    {
      return map.get(name);
    }
  }

  public void setLocalParam(String name, Object value)
  {
    HashMap map = localsMap();
    synchronized (map)
    {
      map.put(name, value);
    }
  }

  public ObjectExecutionContext getObjectExecutionContext() { return objectExecutionContext; }

  public void setObjectExecutionContext(ObjectExecutionContext context) { this.objectExecutionContext = context; }

  /**
   * ID of the object being executed (or compiled), null outside of objects
   */
  public Long getObjectID()
  {
    return objectExecutionContext != null && objectExecutionContext.getObject() != null
           ? objectExecutionContext.getObject().getID() : null;
  }

  /**
   * Argument of the object call
   * @param index 0-based index
   * @return the argument or null when there is no such argument
   */
  public Object getObjectParam(Long index)
  {
    Object[] args = objectExecutionContext != null ? objectExecutionContext.getArgs() : null;
    int i = index.intValue();
    // A negative or too-large index gives null instead of an exception, as does a call outside any
    // object.
    return args != null && i >= 0 && i < args.length ? args[i] : null;
  }

  public Long getObjectParamsCount()
  {
    Object[] args = objectExecutionContext != null ? objectExecutionContext.getArgs() : null;
    // Outside an object call the count is 0.
    return Long.valueOf(args != null ? args.length : 0);
  }

  public Throwable getLastException() { return lastException; }
  public void setLastException(Throwable t) { this.lastException = t; }

  public void writeError(String elementName, Object elementId)
  {
    writeError(elementName, elementId, null, null, null);
  }

  public void writeError(String elementName, Object elementId, String message, Object parameter)
  {
    writeError(elementName, elementId, message, parameter, null);
  }

  /**
   * Writes the error to the output by the error formatter; without an output the error
   * goes to the instance log
   */
  public void writeError(String elementName, Object elementId, String message, Object parameter, Object details)
  {
    // With no writer (scheduler, thread copies) the error is logged instead of printed. A
    // Throwable in details becomes the logged cause, and any other details value is logged as a
    // second line.
    if (writer != null)
      errorFormatter.writeError(writer, elementName, elementId, message, parameter, details);
    else
    {
      StringBuffer buf = new StringBuffer(128).append(elementName);
      if (elementId != null)
        buf.append(' ').append(elementId);
      if (message != null)
        buf.append(": ").append(message);
      if (parameter != null)
        buf.append(' ').append(parameter);
      Logger.error(instance, buf.toString(), details instanceof Throwable ? (Throwable) details : null);
      if (details != null && !(details instanceof Throwable))
        Logger.error(instance, details.toString(), null);
    }
  }
}
