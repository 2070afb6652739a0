/*
 * Represents one login session, anonymous or tied to a user, with its key, client data, HTTP
 * headers, timestamps and a parameter map, authorized through the Authorization base class. The
 * first constructor loads a session from storage and logs it out at once if it has timed out. The
 * second creates, stores and caches a new session. When a cluster is configured, activation,
 * logout and parameter changes made here are broadcast to it. The External methods apply changes
 * received from elsewhere without sending them again. Serialization skips instance, which
 * setInstance restores.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.cluster.Cluster;

public final
class PSession extends Authorization
              implements Serializable, PElement
{

  /**
   * One generator shared by all sessions. generateKey turns its next long into a decimal string,
   * which may carry a minus sign.
   */
  private static final SecureRandom KEY_RANDOM = new SecureRandom();

  private Long     ID;
  private String   key;
  private String   clientIP;
  private HashMap  headers;
  private Date     loginDate;
  /**
   * Per-session values. Changes made through setParam are broadcast when a cluster exists; changes
   * that arrive from the cluster come in through setParamExternal.
   */
  private HashMap  paramsMap;
  private Date     lastActivated;
  private Date     logoutDate;

  private Long     userID;
  private String   userName;

  // session key must not be guessable
  private
  String generateKey() { return Long.toString( KEY_RANDOM.nextLong() ); }

  public
  PSession( Instance  instance
          , Long      sessionID
          , Long      userID
          , Date      loginDate 
          , Date      lastActivated
          , Date      logoutDate
          , String    key
          , String    clientIP
          , HashMap   headers
          )
    throws PalioException
  {
    super( instance );

    // A session reloaded within a cluster takes its parameters from the cluster. With an unknown
    // session or no cluster it starts with an empty map.
    Cluster cluster = instance.getCluster();
    if( cluster != null )
    {
      HashMap tmpMap = cluster.querySessionParams( sessionID );
      this.paramsMap = tmpMap != null ? tmpMap : new HashMap();
    }
    else
      this.paramsMap = new HashMap();

    // userID and lastActivated must be set before isTimeOut below, which reads both.
    this.ID = sessionID;
    this.key = key;
    this.loginDate = loginDate ;
    this.lastActivated = lastActivated;
    this.clientIP = clientIP;
    this.headers = headers;
    this.logoutDate = logoutDate;
    this.userID = userID;
    if( this.logoutDate == null )
    {
      // Only sessions not yet logged out are checked. An expired one is logged out now, a live
      // user session is linked back into its user and authorized again, and a live anonymous
      // session needs neither.
      if( isTimeOut() )
      {
        logout();
      }
      else if( userID != null )
      {
        PUser user = instance.getUser( userID );
        this.userName = user.getName();
        user.addSession( sessionID );
        authorize( user );
      }
    }
  }

  public
  PSession( Instance instance
          , PUser    user
          , String   clientIP
          , HashMap  headers
          )
    throws PalioException
  {
    super( instance );

    paramsMap = new HashMap();
    // The ID and random key come first, and the session is stored before it is cached, so a
    // failing putSession leaves no cache entry.
    ID = instance.getPalioConnector().getFreeSessionID();
    key = generateKey();
    loginDate = new Date();
    lastActivated = loginDate;
    this.clientIP = clientIP;
    this.headers = headers;
    this.userID = user != null ? user.getID() : null;
    instance.getPalioConnector().putSession( this );

    instance.addToCache( Instance.SESSION
                       , this
                       , this.ID
                       );

    if( user != null )
    {
      userName = user.getName();
      authorize( user );
      Logger.info
        ( instance, new StringBuffer( 128 )
                     .append( "Login user " )
                     .append( userName )
                     .append( " (session " )
                     .append( ID )
                     .append( ")" )
                     .toString()
        );
    }
    else
      Logger.info
        ( instance, new StringBuffer( 128 )
                     .append( "Login empty session " )
                     .append( ID )
                     .toString()
        );
  }


  /**
   * Empty bodies: role changes on a session are not written to storage from here.
   */
  protected final void addDBRole( Long roleID, Long regionID ) {}

  protected final void removeDBRole( Long roleID, Long regionID ) {}

  /**
   * Broadcasts the change with true for add and false for remove, tagged as a session change with
   * this session's ID.
   */
  protected void addClusterRole( Cluster cluster, Long roleID, Long regionID )
  {
    cluster.sendAddOrRemoveRoleAuthorization
    ( true, Instance.SESSION, ID, roleID, regionID );
  }

  protected void removeClusterRole( Cluster cluster, Long roleID, Long regionID )
  {
    cluster.sendAddOrRemoveRoleAuthorization
    ( false, Instance.SESSION, ID, roleID, regionID );
  }


  public final Long     getID           () { return this.ID       ; }
  public final String   getKey          () { return this.key      ; }
  public final Date     getLoginDate    () { return this.loginDate; }
  public final Date     getLastActivated()
                                           { return this.lastActivated; }
  public final String   getClientIP () { return this.clientIP; }

  public final HashMap  getHTTPHeaders () { return this.headers; }

  public final Date     getLogoutDate   () { return this.logoutDate; }

  public final Long     getUserID       () { return this.userID; }

  public final String   getUserName     () { return this.userName; }



  public final PUser    getUser () throws PalioException
  {
    return instance.getUser( this.userID );
  }

  final void setUser( PUser user ) throws PalioException
  {
    // Only an anonymous session can take a user. A second assignment throws RuntimeException and
    // leaves the session unchanged.
    if( this.userID == null )
    {
      this.userID = user.getID();
      this.userName = user.getName();   
      authorize( user );
      instance.getPalioConnector().setUserSession( this );
      Logger.info
        ( instance, new StringBuffer( 128 )
                     .append( "Login user " )
                     .append( user.getName() )
                     .append( " (existing session " )
                     .append( ID )
                     .append( ")" )
                     .toString()
        );
    }
    else
      throw new RuntimeException( "User can be assigned only to anonymous session." );
  }

  public final void activate() throws PalioException
  {
    // Stamps now, stores it and then tells the cluster. activateExternal below only stamps, so
    // activations received from elsewhere are not echoed back.
    lastActivated = new Date();
    instance.getPalioConnector().activateSession( this );

    // for cluster management
    Cluster cluster = instance.getCluster();
    if( cluster != null )
      cluster.sendSessionActivated( ID, lastActivated );
  }

  public final void activateExternal( Date lastActivated )
  {
    this.lastActivated = lastActivated;
  }

  public final boolean isTimeOut () throws PalioException
  {
    long now = System.currentTimeMillis();
    // Timeouts are in milliseconds, compared with now minus lastActivated. A user timeout of -1
    // defers to the instance default, and any value of zero or below after that means the session
    // never times out. Example: with a limit of 1800000, a last activity 1900000 ms ago returns
    // true and one 1700000 ms ago returns false.
    long maxInactiveTime = 0;

    // is user defined ?
    if( this.userID != null )
    {
      // take user's max inactive time
      maxInactiveTime = instance.getUser( this.userID )._getSessionTimeout();
      // if time out is default
      if( maxInactiveTime == -1 )
        // get session default max inactive time
        maxInactiveTime = instance.getMaxInactiveTime();
    }
    else
      // get session default max inactive time
      maxInactiveTime = instance.getMaxInactiveTime();

    // max inactive time defined ?
    if( maxInactiveTime > 0 && now - lastActivated.getTime() > maxInactiveTime )
      return true;

    return false;
  }

  public final boolean isAlive() { return logoutDate == null; }

  public final void logout() { logout( true ); }

  final void logout( boolean removeFromUser )
  {
    // The logoutDate check turns every call after the first into a no-op.
    if( logoutDate == null )
    {
      logoutDate = new Date( );
      if( userID != null )
        try
        {
          // With removeFromUser false, the user's session list is left untouched. The user's last
          // login is then set to this session's login date.
          PUser user = instance.getUser( this.userID );
          if( removeFromUser ) user.removeSession( ID );
          Logger.info
            ( instance, new StringBuffer( 128 )
                         .append( "Logout user " )
                         .append( user.getName() )
                         .append( " (session " )
                         .append( ID )
                         .append( ")" )
                         .toString()
            );
          // for statistics needs
          user.setLastLogin( loginDate );
        }
        catch( PalioException ex )
        {
          // A failed user lookup is logged and does not stop the session from being closed below.
          Logger.error
            ( instance, new StringBuffer( 128 )
                         .append( "Logout userID " )
                         .append( userID )
                         .append( " (session: " )
                         .append( ID )
                         .append( ") " )
                         .toString()
             , ex
            );
        }
      else
        Logger.info
          ( instance, new StringBuffer( 128 )
                       .append( "Logout empty session " )
                       .append( ID )
                       .toString()
        );

      // A failure to close the stored session only produces a warning, and the cluster is still
      // told about the logout.
      try
      { instance.getPalioConnector().closeSession( this ); }
      catch( Exception ex )
      {
        Logger.warn
          ( instance, new StringBuffer( 128 )
                       .append( "Logout userID " )
                       .append( userID )
                       .append( " (session: " )
                       .append( ID )
                       .append( ") " )
                       .append( ex.toString() )
                       .toString()
        );
      }
      // for cluster management
      Cluster cluster = instance.getCluster();
      if( cluster != null )
        cluster.sendSessionLogout( ID, logoutDate );
    }
  }

  public void logoutExternal( Date logoutDate )
  {
    // Applies a logout received from elsewhere: it overwrites logoutDate even if already set and
    // unlinks the user. It neither closes the stored session nor broadcasts again.
    this.logoutDate = logoutDate;
    try { if( userID != null ) instance.getUser( userID ).removeSession( ID ); }
    catch( PalioException ex )
    { Logger.fatal( instance, "Can't get User :" + userID, ex ); }
  }

  public final Object  getParam( String paramName )
  {
    return this.paramsMap.get( paramName );
  }

  /**
   * Returns the live map, so changes made through it are not broadcast to the cluster.
   */
  public HashMap getParams()
  { return this.paramsMap;
  }

  public final void setParam( String paramName, Object value )
  {
    this.paramsMap.put( paramName, value );
    Cluster cluster = instance.getCluster();
    if( cluster != null )
      cluster.sendSessionParameter( ID, paramName, value );
  }

  public final void setParamExternal( String paramName, Object value )
  {
    this.paramsMap.put( paramName, value );
  }


  private void
  writeObject( ObjectOutputStream out )
    throws IOException
  {
    // The order must mirror readObject; instance is not written, so a read copy needs setInstance.
    out.writeObject( this.ID );
    out.writeObject( this.key );
    out.writeObject( this.clientIP );

    out.writeObject( headers );

    out.writeObject( loginDate );
    out.writeObject( paramsMap );

    out.writeObject( lastActivated );
    out.writeObject( logoutDate );
    out.writeObject( userID );
    out.writeObject( userName );
  }

  private void
  readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    ID = ( Long ) in.readObject();
    key = ( String ) in.readObject();
    clientIP = ( String ) in.readObject();
    headers = ( HashMap ) in.readObject();

    loginDate = ( Date ) in.readObject();
    paramsMap = ( HashMap ) in.readObject();
    lastActivated = ( Date ) in.readObject();
    logoutDate = ( Date ) in.readObject();

    userID = ( Long ) in.readObject();
    userName = ( String ) in.readObject();
  }

  public void setInstance( Instance instance )
  { this.instance = instance; }

  public String toString()
  {
    StringBuffer sbf = new StringBuffer( 128 ).append( "Session: " ).append( ID );
    // Example: session 42 of user 7 named admin prints "Session: 42 user:7(admin)", while an
    // anonymous one prints "Session: 42".
    if( userID != null ) sbf.append( " user:" ).append( userID )
                            .append( '(' ).append( userName ).append( ')' );
    return sbf.toString();
  }


  public final
  void  removeRole( Long roleID )
    throws PalioException
  {
    // Changes only this session's local roles; neither the storage hooks nor the cluster hooks
    // above are called.
    rolesRegions.remove( roleID );
    rebuildPrivs();
  }

}
