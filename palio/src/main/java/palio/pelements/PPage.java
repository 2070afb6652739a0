/*
 * Describes one page: the IDs of its header and body objects, its MIME type, visit statistics,
 * flags and the set of privileges that grant access. Rendering goes writeHeader then writeBody,
 * each fetching the referenced object from the Instance and executing it with null arguments.
 * writeBody may first record a visit, and may trap every Throwable from the body when the instance
 * restricts exceptions. canAccess matches a session against the privilege set. Custom
 * serialization leaves out instance, so a read copy needs setInstance before any method that
 * reaches the instance.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.compiler.MethodCaller;

public final
class PPage implements Serializable, PElement
{

  private Instance  instance;

  private Long      ID;
  private Long      typeID;
  private Long      mimeTypeID;
  private Long      headerID;
  private Long      bodyID;
  private Long      visitedCount;
  private Date      created;
  private Date      lastUpdated;
  private Date      lastVisited;

  private String    name;
  private String    code;

  private boolean   isProtected;
  private boolean   isNoRefresh;
  /**
   * Stored inverted: the constructor takes isBinary and keeps its negation, and isNotBinary
   * returns it unchanged.
   */
  private boolean notBinary;
  private boolean noChecksum;

  /**
   * Privilege IDs that allow access; being a set, repeated rows collapse into one entry.
   */
  private HashSet   accessPrivs = new HashSet();

  public
  PPage( Instance    instance
       , Long        ID
       , Long        typeID
       , Long        mimeTypeID
       , Long        headerID
       , Long        bodyID
       , Date        created
       , Date        lastUpdated
       , Date        lastVisited
       , Long        visitedCount
       , String      name
       , String      code
       , boolean     isProtected
       , boolean     isNoRefresh
       , boolean     isBinary
       , boolean     noChecksum
       , LinkedList  privRows
       )
  {
    this.instance = instance;
    this.ID = ID;
    this.typeID = typeID;
    this.headerID = headerID;
    this.bodyID = bodyID;

    this.created = created;
    this.lastUpdated = lastUpdated;
    this.lastVisited = lastVisited;
    this.visitedCount = visitedCount;

    this.name = name;
    this.code = code;
    this.mimeTypeID = mimeTypeID;
    this.isProtected = isProtected;
    this.isNoRefresh = isNoRefresh;
    this.notBinary = !isBinary;
    this.noChecksum = noChecksum;

    // Each row is an Object[] whose first column is taken as the privilege ID. An empty list
    // leaves the page reachable by no session through canAccess.
    for( Iterator it = privRows.iterator(); it.hasNext() ; )
      this.accessPrivs.add( ( ( Object [] ) it.next() )[ 0 ] );
  }

  public final Long    getID () { return this.ID; }
  final Long    getHeaderID() { return this.headerID; }
  final Long    getBodyID() { return this.bodyID; }
  public final String  getName() { return this.name; }

  public final String  getCode() { return this.code; }

  public final Long    getMimeTypeID() { return this.mimeTypeID; }

  public final Date    getCreated() { return this.created; }
  public final Date    getLastUpdated() { return this.lastUpdated; }
  public final Date    getLastVisited() { return this.lastVisited; }
  public final Long    getVisitedCount() { return this.visitedCount; }

  /**
   * Null when the page has no MIME type; otherwise it is looked up through the instance on each
   * call, and that lookup may throw PalioException.
   */
  public final String  getMimeType() throws PalioException
  { return mimeTypeID != null ? instance.getMimeType( mimeTypeID )
                                     .getValue()
                              : null;
  }

  public final boolean isNotBinary()
  { return this.notBinary;
  }

  public final
  boolean isProtected()
  {
    return this.isProtected;
  }

  public final
  boolean isNoRefresh()
  {
    return this.isNoRefresh;
  }

  public final
  boolean noChecksum() {  return this.noChecksum; }



  public final void writeHeader()
    throws PalioException
  {
    if( headerID != null )
      instance.getObject( headerID ).execute( null );
  }

  private
  void  visiting()
    throws PalioException
  {
    // Shared instances skip visit counting entirely, neither bumping the counter nor writing to
    // storage.
    if( instance.isShared() )
      return;
    // Example: a count of 41 becomes 42 and lastVisited becomes now, and both are persisted
    // together with the page ID.
    visitedCount = new Long( visitedCount.longValue() + 1 );
    lastVisited  =  new Date();
    instance.getPalioConnector()
            .visitingPage( ID, visitedCount, lastVisited );
  }


  public final void writeBody()
    throws PalioException
  {
    // The visit is recorded before the body runs, so it counts even when the page has no body or
    // the body fails.
    if( instance.isPageStatistic() )
      visiting();
    if( bodyID != null )
      if( instance.isRestrictExceptions() )
      {
        // Try handling is switched on around the body and always switched off in finally, so the
        // flag does not outlast this call.
        MethodCaller.enableTryHandling();
        try                       { instance.getObject( bodyID ).execute( null ); }
        catch( Throwable ex )
        {
          // Any Throwable, errors included, is stored as the current last exception and written
          // out as an error instead of propagating. An SQLException gets its vendor code in front:
          // code 1017 yields "1017 : " followed by its toString.
          Current current = Instance.getCurrent();
          current.setLastException( ex );
          current.writeError
          ( Messages.getLabel( "Error.MethodException" )
          , null, null, null
          , ex instanceof SQLException
            ? ( ( ( SQLException ) ex ).getErrorCode() + " : " + ex.toString() )
            : ex.toString()
          );
        }
        finally                   { MethodCaller.disableTryHandling(); }
      }
      else
        instance.getObject( bodyID ).execute( null );
  }

  public final void   addAccessPriv( Long privID ) { accessPrivs.add( privID ); }

  /**
   * Returns true as soon as the session holds any one of the listed privileges. A null session or
   * an empty set yields false.
   */
  public final boolean  canAccess( PSession session )
  {
    if( session != null )
      for( Iterator it = accessPrivs.iterator(); it.hasNext(); )
        if( session.hasPriv( ( Long ) it.next() ) )
          return true;
    return false;
  }

  private void
  writeObject( ObjectOutputStream out )
    throws IOException
  {
    // The field order here must mirror readObject; the access set is written as one whole HashSet.
    out.writeObject( ID );
    out.writeObject( typeID );
    out.writeObject( mimeTypeID );
    out.writeObject( headerID );
    out.writeObject( bodyID );

    out.writeObject( created );
    out.writeObject( lastUpdated );
    out.writeObject( lastVisited );
    out.writeObject( visitedCount );

    out.writeObject( name );
    out.writeObject( code );

    out.writeBoolean( isProtected );
    out.writeBoolean( isNoRefresh );
    out.writeBoolean( notBinary );
    out.writeBoolean( noChecksum );

    out.writeObject( accessPrivs );
  }

  private void
  readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    ID = ( Long ) in.readObject();
    typeID = ( Long ) in.readObject();
    mimeTypeID = ( Long ) in.readObject();
    headerID = ( Long ) in.readObject();

    bodyID = ( Long ) in.readObject();
    created = ( Date ) in.readObject();
    lastUpdated = ( Date ) in.readObject();
    lastVisited = ( Date ) in.readObject();
    visitedCount = ( Long ) in.readObject();

    name = ( String ) in.readObject();
    code = ( String ) in.readObject();

    isProtected = in.readBoolean();
    isNoRefresh = in.readBoolean();
    notBinary   = in.readBoolean();
    noChecksum  = in.readBoolean();

    accessPrivs = ( HashSet ) in.readObject();
  }

  public void setInstance(Instance instance)
  { this.instance = instance;
  }

}
