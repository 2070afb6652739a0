/*
 * Holds one privilege's ID, name and description. The first constructor wraps values already
 * stored. The second reserves a free ID through the connector and creates the record. Only after
 * that does it register the privilege in the instance cache under its ID and name, so a failed
 * create leaves nothing cached.
 */
package palio.pelements;

import java.io.Serializable;

import palio.Instance;
import palio.PalioException;

public final
class PPriv implements Serializable, PNamedElement
{

  private final Long       ID;
  private String     name;
  private String     description;

  public PPriv( Long ID
              , String name
              , String description
              )
  {
    this.ID = ID;
    this.name = name;
    this.description = description;
  }

  public PPriv( Instance  instance
              , String    name
              , String    description
              )
    throws PalioException
  {
    this.ID = instance.getPalioConnector().getFreePrivID();
    this.name = name;
    this.description = description;

    instance.getPalioConnector().createPriv
      ( this.ID, this.name, this.description );

    instance.addToCache( Instance.PRIV
                       , this
                       , this.ID
                       , this.name
                       );
  }

  public final Long    getID      () { return this.ID            ; }

  public final String  getName    () { return this.name          ; }

  public final String  getDescription(){ return this.description ; }

}
