/*
 * Holds a region with an optional parent, a name and a display name. One constructor wraps stored
 * values. The other reserves a new ID from the connector, creates the region row with its parent,
 * and then adds the region to the instance cache under its ID and name.
 */
package palio.pelements;

import java.io.Serializable;

import palio.Instance;
import palio.PalioException;
import palio.connectors.PalioConnectable;

public final
class PRegion implements Serializable, PNamedElement
{

  private final Long     ID;
  private       Long     parentID;

  private String   name;
  private String   displayName;

  public
  PRegion( Long ID
         , Long parentID
         , String name
         , String displayName
         )
  {
    this.ID = ID;
    this.parentID = parentID;
    this.name = name;
    this.displayName = displayName;
  }

  public
  PRegion( Instance    instance
         , Long        parentID
         , String      name
         , String      displayName
         )
    throws PalioException
  {
    // The connector is fetched once and serves both the ID request and the create call. If
    // createRegion throws, the cache step is never reached.
    PalioConnectable palioConnectable = instance.getPalioConnector();
    this.ID = palioConnectable.getFreeRegionID();
    this.parentID = parentID;
    this.name = name;
    this.displayName = displayName;

    palioConnectable.createRegion
      ( this.ID
      , this.name
      , this.displayName
      , this.parentID
      );

    instance.addToCache( Instance.REGION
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

}
