/*
 * Holds a role with an optional parent, naming fields and a list of privilege IDs. The loading
 * constructor takes privilege rows whose first column is the privilege ID. The creating
 * constructor reserves an ID, stores the role and registers it in the instance cache by ID and
 * name, with no privileges; addPriv appends them later.
 */
package palio.pelements;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Instance;
import palio.PalioException;
import palio.connectors.PalioConnectable;

public final
class PRole implements Serializable, PNamedElement
{

  private final Long    ID;
  private       Long    parentID;

  private String   name;
  private String   displayName;
  private String   description;

  /**
   * A list, not a set: duplicate IDs coming from rows or from addPriv are all kept.
   */
  private final LinkedList privs = new LinkedList();

  public
  PRole( Long ID
       , Long parentID
       , String name
       , String displayName
       , String description
       , LinkedList  privsRows
       )
  {
    this.ID = ID;
    this.parentID = parentID;
    this.name = name;
    this.displayName = displayName;
    this.description = description;
    // Each row is an Object[] and only element 0 is kept, so two rows yield two privilege IDs in
    // row order.
    for( Iterator it = privsRows.iterator(); it.hasNext() ; )
      privs.add( ( ( Object [] ) it.next() )[ 0 ] );
  }

  public
  PRole( Instance    instance
       , Long        parentID
       , String      name
       , String      displayName
       , String      description
       )
    throws PalioException
  {
    PalioConnectable palioConnectable = instance.getPalioConnector();
    this.ID = palioConnectable.getFreeRoleID();
    this.parentID = parentID;
    this.name = name;
    this.displayName = displayName;
    this.description = description;

    palioConnectable.createRole
      ( this.ID
      , this.name
      , this.displayName
      , this.description
      , this.parentID
      );

    instance.addToCache( Instance.ROLE
                       , this
                       , this.ID
                       , this.name
                       );
  }
                                            
  public final Long    getID      () { return this.ID            ; }
  public final Long    getParentID() { return this.parentID      ; }
  public final String  getName    () { return this.name          ; }
  public final String  getDisplayName
                                  () { return this.displayName   ; }
  public final String  getDescription
                                  () { return this.description   ; }
  public void addPriv( Long privID ) { this.privs.add( privID )  ; }

  /**
   * Iterates the live list, so calling addPriv during iteration makes the iterator throw
   * ConcurrentModificationException.
   */
  public final Iterator getPrivsIterator()
  {
    return this.privs.iterator();
  }
}
