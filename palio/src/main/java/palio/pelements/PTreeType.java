/*
 * Holds one tree type node: its ID, parent ID, name and code, with a reference to the owning
 * Instance. Custom serialization writes only the four values, in a fixed order that readObject
 * matches. A read copy therefore has a null instance, and getInstance returns null until
 * setInstance supplies one.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import palio.Instance;

public final
class PTreeType implements Serializable, PElement
{

  /**
   * Not serialized; set only by the constructor or by setInstance.
   */
  private Instance   instance;
  private Long       ID;
  private Long       parentID;

  private String     name;
  private String     code;

  public
  PTreeType( Instance  instance
         , Long    ID
         , Long    parentID
         , String  name
         , String  code
         )
  {
    this.instance = instance;
    this.ID = ID;
    this.parentID = parentID;
    this.name = name;
    this.code = code;
  }

  public Instance getInstance() { return this.instance   ; }
  public Long    getID      () { return this.ID         ; }
  public Long    getParentID() { return this.parentID   ; }
  public String  getName    () { return this.name       ; }
  
  public String  getCode    () { return this.code       ; }

  private void
  writeObject( ObjectOutputStream out )
    throws IOException
  {
    out.writeObject( ID );
    out.writeObject( parentID );
    out.writeObject( name );
    out.writeObject( code );
  }
  private void
  readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    ID        = ( Long   ) in.readObject();
    parentID  = ( Long   ) in.readObject();
    name      = ( String ) in.readObject();
    code      = ( String ) in.readObject();
  }

  public void setInstance(Instance instance)
  { this.instance = instance;
  }
}
