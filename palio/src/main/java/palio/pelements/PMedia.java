/*
 * Holds one media item, either built from given values or read as a single row from a table
 * through an SQL connector, optionally shrunk into a thumbnail. The getters return the stored
 * fields. getMimeType prefers the ID-based mime type looked up through the instance and falls back
 * to the text read from the table. Custom serialization writes every field except the instance, so
 * a deserialized object needs setInstance before instance-dependent calls.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.Util;

/**
 * Represents special Media in PEelements group.
 */
public final class PMedia implements Serializable, PElement
{

	/**
	 * Not serialized; getMimeType needs it only when mimeTypeID is set.
	 */
	private Instance instance;

	private Long ID;
	private Long typeID;
	private Long mimeTypeID;
	private String name;
	private String fileName;
	private String mimeType;
	private String description;
	private Date lastUpdated;
	private long size;
	private byte[] content;
	private boolean hasContent = false;

	/**
	 * Constructs a <code>PMedia</code> object from given values,
	 * without thumbnail creation.
	 */
	public PMedia(Instance instance,  Long ID, Long typeID, Long mimeTypeID, String name,
			String fileName, Date lastUpdated, Long size, byte[] content, String description)
	{
		this.instance=instance;
		this.ID = ID;
		this.typeID = typeID;
		this.name = name;
		this.fileName = fileName;
		this.mimeTypeID = mimeTypeID;
		this.lastUpdated = lastUpdated;
		this.size = size.longValue();
		this.content = content;
		this.description = description;
	}


	/**
	 * Constructs a <code>PMedia</code> object read from given table, without
	 * thumbnail creation. Mime type is taken as text from mimeTypeColumn.
	 */
	public PMedia(Instance instance, String connectorName, String tableName,
			String idColumn, String fileNameColumn, String mimeTypeColumn, 
			String lastUpdatedColumn, String sizeColumn, String contentColumn,
			Long ID) throws PalioException
	{
		StringBuffer sbuf = new StringBuffer(512);
		// Absent optional columns become constant placeholders, so the select always has five
		// columns in a fixed order: nullif(1,1) yields SQL NULL and a missing size column yields
		// 0. For example, with only the content, table and id columns given: select
		// nullif(1,1),nullif(1,1),nullif(1,1),0,data from t where id=7.
		sbuf.append("select ")
		.append(fileNameColumn != null ? fileNameColumn : "nullif(1,1)")
		.append(",")
		.append(mimeTypeColumn != null ? mimeTypeColumn : "nullif(1,1)")
		.append(",")
		.append(lastUpdatedColumn != null ? lastUpdatedColumn : "nullif(1,1)")
		.append(",")
		.append(sizeColumn != null ? sizeColumn : "0")
		.append(",")
		.append(contentColumn)
		.append(" from ")
		.append(tableName)
		.append(" where ")
		.append(idColumn)
		.append("=")
		.append(ID);

		SQLConnectable connectable; 
		// A named connector is used when given, otherwise the instance's default data connector.
		if (connectorName != null)
			connectable = (SQLConnectable)instance.getConnector(connectorName);
		else
			connectable = instance.getDataConnector();

		Object[] media = connectable.readLine(sbuf.toString());

		// If there is no row for the ID, the constructor fails; the indexes below follow the
		// select column order.
		if (media == null) throw new PalioException(Messages.getLabel("Error.NoMedia"), ID);
		this.instance = instance;
		this.ID = ID;
		this.typeID = null;
		this.name = null;
		this.fileName = (String)media[0];
		this.mimeType = (String)media[1];
		this.lastUpdated = (Date)media[2];
		// Cast through Number so any numeric type returned for the size column is accepted.
		this.size = ((Number)media[3]).longValue();
		this.content = (byte[])media[4];
		this.description = null;
	}


	/**
	 * Constructs a <code>PMedia</code> object read from given table, with
	 * thumbnail creation. Mime type is taken as text from mimeTypeColumn.
	 */
	public PMedia(Instance instance, String connectorName, String tableName,
				  String idColumn, String fileNameColumn, String mimeTypeColumn, 
				  String lastUpdatedColumn, String sizeColumn, String contentColumn,
				  Long ID, Long height, Long width, Long quality, Long interpolation)
	throws PalioException
	{
		this(instance, connectorName, tableName, idColumn, fileNameColumn, 
				mimeTypeColumn, lastUpdatedColumn, sizeColumn, contentColumn, 
				ID);
		// The content read from the row is replaced with the thumbnail made from it; width is
		// passed before height, and every other field keeps the row's values.
		this.content = Util.createThumbnail(this.content, width, height, quality, interpolation);
	}


	public final Long getID()
	{
		return ID;
	}


	public final Long getTypeID()
	{
		return typeID;
	}


	public final String getName()
	{
		return name;
	}


	public final String getFileName()
	{
		return fileName;
	}


	public final Long getMimeTypeID()
	{
		return mimeTypeID;
	}


	public final String getMimeType()
	throws PalioException
	{
		// The ID-based lookup wins whenever mimeTypeID is set; the table-reading constructors
		// leave it null, so their text mime type is returned.
		return mimeTypeID != null ? instance.getMimeType(mimeTypeID).getValue() : mimeType;
	}


	public final String getDescription()
	{
		return description;
	}


	public final Date getLastUpdated()
	{
		return lastUpdated;
	}


	public final long getSize()
	{
		return size;
	}


	public final byte[] getContent()
	{
		return content;
        }


	private void writeObject(ObjectOutputStream stream)
	throws IOException
	{
		// The order of writes must match readObject exactly, since fields are read back by
		// position.
		stream.writeObject(ID);
		stream.writeObject(typeID);
		stream.writeObject(mimeTypeID);
		stream.writeObject(name);
		stream.writeObject(fileName);
		stream.writeObject(mimeType);
		stream.writeObject(description);
		stream.writeObject(lastUpdated);
		stream.writeLong(size);
		stream.writeObject(content);
		stream.writeBoolean(hasContent);
	}


	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException
	{
		// instance stays null here until setInstance is called.
		ID = (Long)stream.readObject();
		typeID = (Long)stream.readObject();
		mimeTypeID = (Long)stream.readObject();
		name = (String)stream.readObject();
		fileName = (String)stream.readObject();
		mimeType = (String)stream.readObject();
		description = (String)stream.readObject();
		lastUpdated = (Date)stream.readObject();
		size = stream.readLong();
		content = (byte[])stream.readObject();
		hasContent = stream.readBoolean();
	}


	/**
	* Sets main <code>Instance</code> to instance.
	* @param instance <code>Instance</code> to <code>Media</code>
	*/
	public void setInstance(Instance instance)
	{
		this.instance = instance;
	}

}
