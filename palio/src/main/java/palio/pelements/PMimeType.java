/*
 * Holds one mime type as an ID with a name and value, fixed after construction; PMedia.getMimeType
 * returns this value for its mimeTypeID.
 */
package palio.pelements;

import java.io.Serializable;

public final class PMimeType implements Serializable, PElement
{

	private final Long ID;
	private String name;
	private String value;


	public PMimeType(Long ID, String name, String value)
	{
		this.ID = ID;
		this.name = name;
		this.value = value;
	}	


	public Long getID()
	{
		return ID;
	}


	public String getName()
	{
		return name;
	}
	
	
	public String getValue()
	{
		return value;
	}

}
