/*
 * Holds one stored object's metadata and source tag, compiles the tag on demand into a structure,
 * and runs it. execute puts an ObjectExecutionContext holding this object and the call arguments
 * on the current thread state. It then calls precompile, runs the compiled LinkedList through
 * PalioCompiler, and restores the prior context in a finally block. precompile compiles only while
 * tagStruct is null. Custom serialization writes plain fields only, so a read copy needs
 * setInstance and is recompiled on its first execute.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.compiler.parser.Language;

public final
class PObject implements Serializable, PElement
{

  private Instance   instance;

  private Long       ID;
  private Long       typeID;
  private Date       created;
  private Date       lastUpdated;
  /**
   * Compiled form of tag, built on demand; execute casts it to LinkedList. It is never written by
   * writeObject, so a read copy starts with null and compiles again on the next precompile.
   */
  private Object     tagStruct;

  private String     name;
  private String     tag;
  private String     description;
  private String     code;

  private boolean    compress;

  public
  PObject( Instance  instance
         , Long      ID
         , Long      typeID
         , Date      created
         , Date      lastUpdated
         , String    name
         , String    tag
         , String    description
         , String    code
         , boolean   compress
         )
  {
    this.instance = instance;
    this.ID = ID;
    this.typeID = typeID;
    this.created = created;
    this.lastUpdated = lastUpdated;
    this.name = name;
    this.tag = tag;
    this.description = description;
    this.code = code;
    this.compress = compress;
  }

  public final Long    getID      () { return this.ID            ; }
  public final Long    getTypeID  () { return this.typeID        ; }
  public final Date    getCreated () { return this.created       ; }
  public final Date    getLastUpdated(){ return this.lastUpdated ; }
  public final String  getName    () { return this.name          ; }
  public final String  getTag     () { return this.tag           ; }
  public final String  getDescription(){ return this.description ; }
  public final String  getCode    () { return this.code          ; }
  public final boolean isCompress() { return this.compress      ; }

  public final Object  execute( Object [] args )
    throws PalioException
  {
    Current current = Instance.getCurrent();
    // Saving the caller's context lets nested object calls hand it back. The finally block
    // restores it even when compilation or execution throws.
    ObjectExecutionContext savedObjectExecutionContext
      = current.getObjectExecutionContext();
    current.setObjectExecutionContext( new ObjectExecutionContext
                                       ( this, args )
                                     );
    try
    {
      precompile();
      return PalioCompiler.executeWithReturn( ( LinkedList ) tagStruct );
    }
    finally
    { current.setObjectExecutionContext( savedObjectExecutionContext ); }
  }

  public
  void  precompile()
    throws PalioException
  {
    // create compile structure
    if( this.tagStruct == null )
      synchronized( this )
      {
        if( this.tagStruct == null )
          compileTag();
      }
  }

  public final
  void  compileTag()
    throws PalioException
  {
    // A null tag compiles to an empty list. This covers objects with no tag and copies read back
    // after the tag was cleared below.
    if( this.tag == null )
      this.tagStruct = new LinkedList();
    else
    {
      Current current = Instance.getCurrent();
      ObjectExecutionContext savedObjectExecutionContext = null;
      // Compilation may run with no current request state, so the context swap happens only when
      // getCurrent returns non-null. Code run at compile time then sees this object with null
      // arguments.
      if( current != null )
      {
        savedObjectExecutionContext = current.getObjectExecutionContext();
        current.setObjectExecutionContext
          ( new ObjectExecutionContext( this, null ) );
      }
      try
      {
        this.tagStruct = PalioCompiler.compileTag( this.tag, this.compress );
        // Runs only after a successful compile, since an exception skips it; its result is
        // discarded.
        Language.getAndClearLocalTypes();
      }
      finally
      {
        if( current != null )
          current.setObjectExecutionContext( savedObjectExecutionContext );
      }
      // Once the tag is dropped, tagStruct alone holds the code, and writeObject writes a null
      // tag.
      if( !instance.cacheCode() )
        this.tag = null;
    }
  }

  private void
  writeObject( ObjectOutputStream out )
    throws IOException
  {
    // The order of writes must match readObject exactly; instance and tagStruct are not written.
    out.writeObject( ID );
    out.writeObject( typeID );
    out.writeObject( created );
    out.writeObject( lastUpdated );

    out.writeObject( name );
    out.writeObject( tag );
    out.writeObject( description );
    out.writeObject( code );
    out.writeBoolean( compress );
  }
  private void
  readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    ID             = ( Long   ) in.readObject();
    typeID         = ( Long   ) in.readObject();
    created        = ( Date   ) in.readObject();
    lastUpdated    = ( Date   ) in.readObject();

    name           = ( String ) in.readObject();
    tag            = ( String ) in.readObject();
    description    = ( String ) in.readObject();
    code           = ( String ) in.readObject();
    compress       = in.readBoolean();
  }

  public void setInstance(Instance instance)
  { this.instance = instance;
  }
}
