package palio.connectors;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.PalioException;
import palio.compiler.PalioCode;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

/**
 * PalioConnector is a <code>RemoteConnector</code> for connect to
 * remote PALIO database.
 */
class PalioConnector extends RemoteConnector
  implements PalioConnectable, SQLConnectable
{

  public PalioConnector(String url, Properties properties)
  {
    super(url, properties);
  }

  public int getType()
  {
    // Reports the PALIO kind from SQLConnectable, so callers holding only the interface can tell
    // this connector from other SQLConnectable kinds.
    return SQLConnectable.PALIO;
  }

  protected static boolean acceptsURL(String url)
  {
    return url.startsWith("netobjects://");
  }

  protected void parseURL(String url)
  {
    String[] parts = url.split("[:/]");
    host = parts[3];
    port = Integer.parseInt(parts[4]);
    remoteInstance = parts[5];
  }

  // SQLConnectable methods

  public LinkedList read( String query ) throws PalioException
  { return (LinkedList)sendRequest("read", new Object[] { query }); }

  /**
   * Every read overload sends the same operation name "read", so the request differs only in the
   * length and order of the argument array; the params array travels as one element rather than
   * being spread out.
   */
  public LinkedList read( String query, Object params[] ) throws PalioException
  { return (LinkedList) sendRequest("read", new Object[] { query, params }); }

  public LinkedList read( String query, Object params[],
                                Object outTypes[] ) throws PalioException
  { return (LinkedList) sendRequest("read", new Object[] { query, params, outTypes });
  }

  /**
   * The boxed topId, maxRecords and countParam are placed in the array as given, so a null value
   * reaches the remote side as null instead of failing here.
   */
  public LinkedList read( String query, Long topId, Integer maxRecords,
                                String countParam ) throws PalioException
  { return (LinkedList) sendRequest("read", new Object[] { query, topId, maxRecords,
               countParam }); }

  public LinkedList read( String query, Object params[], Long topId,
                                Integer maxRecords, String countParam ) throws PalioException
  {
    return (LinkedList)sendRequest("read",
                        new Object[] {query, params, topId, maxRecords, countParam});
  }

  /**
   * This overload sends the longest read array, six elements; changing the order of any element
   * changes what the remote side receives for that position.
   */
  public LinkedList read( String query, Object params[], Object outTypes[],
                                Long topId, Integer maxRecords, String countParam ) throws PalioException
  {
    return (LinkedList)sendRequest("read",
      new Object[] { query, params, outTypes, topId, maxRecords, countParam });
  }

  public void read( String name, String query, PalioCode output ) throws PalioException
  { throw new PalioException(nameForLog + " Not Implemented"); }

  public void read( String name, String query, Object params[], PalioCode output )
    throws PalioException
  { throw new PalioException(nameForLog + " Not Implemented"); }

  public void read( String name, String query, Object params[], Object outTypes[],
                       PalioCode output ) throws PalioException
  { throw new PalioException(nameForLog + " Not Implemented"); }

  public void read( String name, String query, Long topId, Integer maxRecords,
                       PalioCode output ) throws PalioException
  { throw new PalioException(nameForLog + " Not Implemented"); }

  public void read( String name, String query, Object params[], Long topId,
                       Integer maxRecords, PalioCode output ) throws PalioException
  { throw new PalioException(nameForLog + " Not Implemented"); }

  public int fastRead( QueryReader queryReader, String query ) throws PalioException
  { throw new PalioException(nameForLog + " Not Implemented"); }

  /**
   * readLine returns the reply cast to Object[]; a reply of another type fails with
   * ClassCastException, while a null reply passes the cast and is returned as null.
   */
  public Object[] readLine( String query ) throws PalioException
  { return (Object[]) sendRequest("readLine", new Object[] { query }); }

  public Object[] readLine( String query, Object params[] ) throws PalioException
  { return (Object[]) sendRequest("readLine", new Object[] { query, params }); }

  public Object[] readLine( String query, Object params[],
                                  Object outTypes[] ) throws PalioException
  { return (Object[]) sendRequest("readLine", new Object[] { query, params, outTypes }); }

  public Integer write( String query ) throws PalioException
  { return (Integer) sendRequest("write", new Object[] { query }); }

  public Integer write( String query, Object params[] ) throws PalioException
  { return (Integer) sendRequest("write", new Object[] { query, params }); }

  /**
   * Batch form: the whole paramsArray is sent as a single element and the reply is expected to be
   * an Integer[]; it shares the "write" operation name with the single-query overloads, and only
   * the one-element array shape sets it apart.
   */
  public Integer[] write( Object paramsArray[] ) throws PalioException
  { return (Integer[]) sendRequest("write", new Object[] { paramsArray }); }

  public void transactionStart() throws PalioException
  {
    // The dedicated level is raised before the remote start is requested; if setDedicated throws,
    // no transactionStart request is sent.
    setDedicated("Transaction START", "Nested Transaction START");
    sendRequest("transactionStart", null);
  }

  public void transactionStop() throws PalioException
  {
    // The level is lowered before the stop request, so even when sendRequest then fails, this
    // thread's dedicated level has already dropped.
    unsetDedicated("Transaction STOP", "Nested Transaction STOP");
    sendRequest("transactionStop", null);
  }

  /**
   * A level above zero counts as inside a transaction; isNoTransaction tests for exactly zero, so
   * the two answers are always opposite for a non-negative level.
   */
  public boolean isTransaction() { return getDedicatedLevel() > 0; }

  public boolean isNoTransaction() { return getDedicatedLevel() == 0; }

  public void commit() throws PalioException
  {
    sendRequest("commit", null);
    // The trace line is written only after the remote commit returns; if sendRequest throws,
    // nothing is logged.
    if (traceWrite) log("Transaction COMMIT");
  }

  public void rollback() throws PalioException
  {
    sendRequest("rollback", null);
    if (traceWrite) log("Transaction ROLLBACK");
  }

  public void writeLob( String query, Object value ) throws PalioException
  { sendRequest("writeLob", new Object[] { query, value }); }

  public void writeLob( String query, Object params[], Object value )
    throws PalioException
  { sendRequest("writeLob", new Object[] { query, params, value }); }

  /**
   * executePL_SQL and executeProcedure send the same three-element shape of query, input array and
   * output array, and differ only in the operation name.
   */
  public Object[] executePL_SQL( String query, Object paramsIn[], Object paramsOut[] )
    throws PalioException
  {
    return (Object[])sendRequest("executePL_SQL",
                                 new Object[] {query, paramsIn, paramsOut});
  }

  public Object executeFunction(String name, Object params[], String returnType)
    throws PalioException
  {
    // The reply is returned uncast, so the caller must know which type returnType leads the remote
    // side to produce.
    return sendRequest("executeFunction", new Object[] { name, params, returnType });
  }

  public Object[] executeProcedure( String query, Object paramsIn[], Object paramsOut[] )
    throws PalioException
  {
    return (Object[])sendRequest("executeProcedure",
                                 new Object[] {query, paramsIn, paramsOut});
  }

  public Long getSequence( String sequence ) throws PalioException
  { return (Long)sendRequest("getSequence", new Object[] { sequence }); }

  // PalioConnectable methods

  public PTreeType getTreeType( Long id ) throws PalioException
  {
    PTreeType treeType = (PTreeType) sendRequest("getTreeType", new Object[] { id });
    // Binding to this connector's instance happens on the returned object; a null reply throws
    // NullPointerException at setInstance rather than being returned.
    treeType.setInstance(instance);
    return treeType;
  }

  public Collection getAllPages() throws PalioException
  {
    Collection pages = (Collection)sendRequest("getAllPages", null);
    // Every element is cast to PPage and bound to the instance in place, so the returned
    // collection is the same one received; a non-PPage element stops the loop with
    // ClassCastException and the collection is not returned.
    Iterator i = pages.iterator();
    while (i.hasNext())
    { ((PPage)i.next()).setInstance(instance); }
    return pages;
  }

  public PPage getPage( Long pageId ) throws PalioException
  {
    PPage page = (PPage) sendRequest("getPage", new Object[] { pageId });
    page.setInstance(instance);
    return page;
  }

  public Collection getAllObjects() throws PalioException
  {
    // Same in-place binding as getAllPages, with each element cast to PObject.
    Collection objects = (Collection)  sendRequest("getAllObjects", null);
    Iterator i = objects.iterator();
    while (i.hasNext())
    { ((PObject)i.next()).setInstance(instance); }
    return objects;
  }

  public PObject getObject( Long objectId ) throws PalioException
  {
    PObject object = (PObject) sendRequest("getObject", new Object[] { objectId });
    object.setInstance(instance);
    return object;
  }

  public Collection getAllMedia() throws PalioException
  {
    // Same in-place binding, with each element cast to PMedia.
    Collection media = (Collection) sendRequest("getAllMedia", null);
    Iterator i = media.iterator();
    while (i.hasNext())
    { ((PMedia)i.next()).setInstance(instance); }
    return media;
  }

  public PMedia getMedia( Long mediaId ) throws PalioException
  {
    PMedia media = (PMedia) sendRequest("getMedia", new Object[] { mediaId });
    media.setInstance(instance);
    return media;
  }

  /**
   * Unlike pages, objects, media and users, mime types, roles, privileges and regions are returned
   * without setInstance being called.
   */
  public PMimeType getMimeType( Long typeId ) throws PalioException
  { return (PMimeType) sendRequest("getMimeType", new Object[] { typeId }); }

  public Collection getAllRoles() throws PalioException
  { return (Collection) sendRequest("getAllRoles", null); }

  public PRole getRole( Long roleId ) throws PalioException
  { return (PRole) sendRequest("getRole", new Object[] { roleId }); }

  /**
   * Lookup by name shares the "getRole" operation name with lookup by id; only the argument's
   * type, String or Long, distinguishes the two requests.
   */
  public PRole getRole( String name ) throws PalioException
  { return (PRole) sendRequest("getRole", new Object[] { name }); }

  public Collection getAllPrivs() throws PalioException
  { return (Collection) sendRequest("getAllPrivs", null); }

  public PPriv getPriv( Long privId ) throws PalioException
  { return (PPriv) sendRequest("getPriv", new Object[] { privId }); }

  /**
   * Lookup by name sent under the same "getPriv" name as lookup by id; the argument type alone
   * tells them apart.
   */
  public PPriv getPriv( String name ) throws PalioException
  { return (PPriv) sendRequest("getPriv", new Object[] { name }); }

  public PRegion getRegion( Long regionId ) throws PalioException
  { return (PRegion) sendRequest("getRegion", new Object[] { regionId }); }

  /**
   * Lookup by name sent under the same "getRegion" name as lookup by id.
   */
  public PRegion getRegion( String name ) throws PalioException
  { return (PRegion) sendRequest("getRegion", new Object[] { name }); }

  public PUser getUser( Long userId ) throws PalioException
  {
    PUser user = (PUser) sendRequest("getUser", new Object[] { userId });
    user.setInstance(instance);
    return user;
  }

  public PUser getUser( String login ) throws PalioException
  {
    // Lookup by login uses the same "getUser" name as lookup by id, and the result is bound to the
    // instance in the same way.
    PUser user = (PUser) sendRequest("getUser", new Object[] { login });
    user.setInstance(instance);
    return user;
  }

  public void addUser( Long userId, String login, byte password[], Date expireDate,
                       Long expireSessions, Long sessionTimeout ) throws PalioException
  {
    // The password byte array is placed in the request as the caller passed it, next to the three
    // expiry and timeout values.
    sendRequest("addUser",
                new Object[] { userId, login, password, expireDate, expireSessions, sessionTimeout });
  }

  public void updateUser( Long userId, String fieldName, Object fieldValue )
    throws PalioException
  { sendRequest("updateUser", new Object[] { userId, fieldName, fieldValue }); }

  public void addRoleToUser( Long userId, Long roleId, Long regionId )
    throws PalioException
  { sendRequest("addRoleToUser", new Object[] { userId, roleId, regionId }); }

  public void removeRoleFromUser( Long userId, Long roleId, Long regionId )
    throws PalioException
  {
    sendRequest("removeRoleFromUser", new Object[] { userId, roleId, regionId });
  }

  public void removeUser( Long userId ) throws PalioException
  { sendRequest("removeUser", new Object[] { userId }); }

  public void lockUser( Long userId ) throws PalioException
  { sendRequest("lockUser", new Object[] { userId }); }

  public void unlockUser( Long userId ) throws PalioException
  { sendRequest("unlockUser", new Object[] { userId }); }

  public PSession getSession( Long session ) throws PalioException
  {
    // As with users, the returned session is bound to the instance; putSession, activateSession,
    // setUserSession and closeSession send a session object without binding it.
    PSession pSession = (PSession) sendRequest("getSession", new Object[] { session });
    pSession.setInstance(instance);
    return pSession;
  }

  public void putSession( PSession pSession ) throws PalioException
  { sendRequest("putSession", new Object[] { pSession }); }

  /**
   * The reply is unboxed from Integer, so a null reply throws NullPointerException and a
   * non-Integer reply throws ClassCastException.
   */
  public int loadSessions() throws PalioException
  { return ((Integer)sendRequest("loadSessions", null)).intValue(); }

  public void activateSession( PSession pSession ) throws PalioException
  { sendRequest("activateSession", new Object[] { pSession }); }

  public void setUserSession( PSession pSession ) throws PalioException
  { sendRequest("setUserSession", new Object[] { pSession }); }


  public void closeSession( PSession pSession ) throws PalioException
  { sendRequest("closeSession", new Object[] { pSession }); }

  /**
   * The getFree*ID methods return the reply cast to Long, with no check made here on the value
   * received.
   */
  public Long getFreeSessionID() throws PalioException
  { return (Long)sendRequest("getFreeSessionID", null); }

  public Long getFreeUserID() throws PalioException
  { return (Long)sendRequest("getFreeUserID", null); }

  public void visitingPage( Long pageId, Long visitedCount, Date time ) throws PalioException
  { sendRequest("visitingPage", new Object[] { pageId, visitedCount, time }); }

  public LinkedList getRolesList() throws PalioException
  { return (LinkedList)sendRequest("getRolesList", null); }

  public Long getFreeRoleID() throws PalioException
  { return (Long)sendRequest("getFreeRoleID", null); }

  /**
   * Delegates to the five-argument form with a null parentRoleId, so both forms send the same
   * "createRole" request shape of five elements.
   */
  public void createRole( Long roleId, String name, String code, String desc )
    throws PalioException
  { createRole(roleId, name, code, desc, null); }

  public void createRole( Long roleId, String name, String code, String desc,
                          Long parentRoleId ) throws PalioException
  { sendRequest("createRole", new Object[] { roleId, name, code, desc, parentRoleId }); }

  public void deleteRole( Long roleId ) throws PalioException
  { sendRequest("deleteRole", new Object[] { roleId }); }

  public LinkedList getPrivsList() throws PalioException
  { return (LinkedList)sendRequest("getPrivsList", null); }

  public LinkedList getRolePrivs( Long roleId ) throws PalioException
  { return (LinkedList)sendRequest("getRolePrivs", new Object[] { roleId }); }

  public Long getFreePrivID() throws PalioException
  { return (Long)sendRequest("getFreePrivID", null); }

  public void createPriv( Long privId, String name, String description ) throws PalioException
  { sendRequest("createPriv", new Object[] { privId, name, description }); }

  public void deletePriv( Long privId ) throws PalioException
  { sendRequest("deletePriv", new Object[] { privId }); }

  public void addPrivToRole( Long roleId, Long privId ) throws PalioException
  { sendRequest("addPrivToRole", new Object[] {  roleId, privId }); }

  public void remPrivFromRole( Long roleId, Long privId ) throws PalioException
  { sendRequest("remPrivFromRole", new Object[] { roleId, privId }); }

  public Long getFreeRegionID() throws PalioException
  { return (Long)sendRequest("getFreeRegionID", null); }

  public void createRegion( Long regionId, String name, String code, Long parentRegionId )
    throws PalioException
  {
    // parentRegionId is sent as given, in the last position of the four-element array.
    sendRequest("createRegion", new Object[] { regionId, name, code, parentRegionId });
  }

  public void deleteRegion( Long regionId ) throws PalioException
  { sendRequest("deleteRegion", new Object[] { regionId }); }

  /**
   * putMedia and putObject send the element as it is, without binding it to the instance first.
   */
  public void putMedia( PMedia pMedia ) throws PalioException
  { sendRequest("putMedia", new Object[] { pMedia }); }

  public void putObject( PObject pObject ) throws PalioException
  { sendRequest("putObject", new Object[] { pObject }); }

  public void updateDatabase() { }
}
