/*
 * Loads a zip archive whose "database.xml" entry lists pools of objects, and writes every listed
 * object into the Omea store inside one TransactionContext, editing objects that already exist and
 * creating the rest. The byte-array and file-name entry points turn the data into a temporary file
 * and then a ZipFile with a TransactionContext, and hand over to the ZipFile variant. That variant
 * parses the XML and calls the per-pool importers in a fixed order, skipping some pools when
 * options ask for it. Each importer first gathers all keys so that existing objects are fetched in
 * one query, then walks the elements again to set values, checking the error listener around a
 * safepoint. The run ends with a commit, or with a safepoint and the connector's transactionStop
 * when a connector is given.
 */
package palio.services.portal;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.Instance;
import palio.connectors.SQLConnector;
import palio.util.FileStorage;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.utils.JavaUtils;
import torn.util.CollectionUtils;
import torn.util.FormatHandlers;

/**
 * Used to import Portal data from a zip archive into the database.
 */
public class PortalImportProcess {
    /** Imports Portal data from given byte array holding a zip archive. */
    public static void doImport( OmeaContext ctx, byte[] data, String[] options, SQLConnector connector ) throws Throwable {
        // ZipFile reads from a file on disk, so the bytes are first written to a temporary file.
        File importFile = File.createTempFile( "zip_", ".zip" );
        try {
            FileStorage.writeToFile( importFile, data );
            doImport( ctx, importFile.getPath(), options, connector );
        }
        finally {
            // Any exception from the delete is swallowed, so cleanup cannot replace the outcome of
            // the import itself.
            try{
                importFile.delete();
            }
            catch( Exception ex ) {
            }
        }
    }
            
    public static void doImport( OmeaContext ctx, String importFileName, String[] options, SQLConnector connector ) throws Throwable {
        ZipFile importFile = new ZipFile( new File( importFileName ) );
        // All pool changes of this import go into this one transaction context, which is disposed
        // whatever happens.
        TransactionContext transCtx = new TransactionContext( ctx );
        
        try {
            doImport( transCtx, importFile, options, connector );
        }
        finally {
            // The transaction is disposed before the archive is closed, and both happen even when
            // the import throws.
            transCtx.dispose();
            importFile.close();
        }
    }
    
    public static void doImport( TransactionContext transCtx, ZipFile importFile, String[] options, SQLConnector connector ) throws Throwable {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External general entities, external parameter entities and external DTD loading are
        // switched off, so parsing reads only the archive entry itself.
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        // The root element holds one "pool" child per pool, and getPoolElement finds these by
        // their "name" attribute.
        Element poolsElement = factory.newDocumentBuilder()
            .parse( importFile.getInputStream( importFile.getEntry( "database.xml" ) ) ).getDocumentElement();
            
        // The pools are imported in this order, and each importer ends with a safepoint, so
        // earlier pools are flushed before later ones are read.
        importTypes( transCtx, poolsElement );
        importPool( transCtx, poolsElement, (SimplePool)transCtx.getMetaData().getPool( "mime types" ) );
        // With "ignore-media", neither the media pool nor its media contents are touched.
        if( !CollectionUtils.contains( options, "ignore-media" ) )
            importMedia( transCtx, poolsElement, importFile );
        importObjects( transCtx, poolsElement, importFile );
        
        importPool( transCtx, poolsElement, (SimplePool)transCtx.getMetaData().getPool( "sticky notes" ) );
        importPool( transCtx, poolsElement, (SimplePool)transCtx.getMetaData().getPool( "pages" ) );
        // Roles are nested inside the privilege branch, so "ignore-privs" also skips roles and
        // privs roles, and "ignore-roles" matters only when privileges are imported.
        if( !CollectionUtils.contains( options, "ignore-privs" ) ) {
            importPool( transCtx, poolsElement, (SimplePool)transCtx.getMetaData().getPool( "privs" ) );
            importPool( transCtx, poolsElement, (PairPool)transCtx.getMetaData().getPool( "pages privs" ) );
            if( !CollectionUtils.contains( options, "ignore-roles" ) ) {
                importPool( transCtx, poolsElement, (SimplePool)transCtx.getMetaData().getPool( "roles" ) );
                importPool( transCtx, poolsElement, (PairPool)transCtx.getMetaData().getPool( "privs roles" ) );
            }
        }
        
        if( !CollectionUtils.contains( options, "ignore-tasks" ) ) {
            importPool( transCtx, poolsElement, (SimplePool)transCtx.getMetaData().getPool( "tasks-groups" ) );
            importPool( transCtx, poolsElement, (SimplePool)transCtx.getMetaData().getPool( "tasks" ) );
        }
        if( !CollectionUtils.contains( options, "ignore-params" ) )
            importPool( transCtx, poolsElement, (SimplePool)transCtx.getMetaData().getPool( "globals" ) );
        
        // A fresh listener collects errors raised by the final safepoint or commit.
        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        transCtx.addEditableContextListener( listener );
        
        try {
            // The errors are checked both before and after the final step, so a failure reported
            // by the commit or safepoint surfaces as an OmeaException.
            throwIfError( listener, transCtx );
            // With a connector, the connector owns the transaction: the changes are pushed with a
            // safepoint and the connector's transaction is stopped instead of calling commit.
            if( connector != null ){
                transCtx.safepoint();
                connector.transactionStop();
            }
            else transCtx.commit();
            throwIfError( listener, transCtx );
        }
        finally {
            // The listener is removed in finally, so it does not stay attached to the context
            // after the import.
            transCtx.removeEditableContextListener( listener );
        }
    }
    
    /**
     * Imports the "pool" element named by pool.getId(): each "object" child has a "key" attribute,
     * and each of its child elements sets a declared attribute or else a reference into another
     * SimplePool, keyed by the element text. It makes two passes over the elements: the first
     * builds the ids for one lookup query, and the second applies the values.
     */
    private static void importPool( TransactionContext transCtx, Element poolsElement, SimplePool pool ) throws ParseException, OmeaException {
        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        transCtx.addEditableContextListener( listener );
        
        try {
            Element poolElement = getPoolElement( poolsElement, pool.getId() );
            // If the archive has no element for this pool, nothing is written and no safepoint is
            // taken; the finally block still removes the listener.
            if( poolElement == null ) return;
            Class keyClass = pool.getKeyClass();
            NodeList objectElements = poolElement.getChildNodes();
            Collection objectIds = new ArrayList( objectElements.getLength() );
            
            // Objects are walked from last to first, so they are handled in reverse document
            // order, as are their members below.
            for( int i = objectElements.getLength() - 1; i >= 0; i-- ) {
                Node node = objectElements.item( i );
                if( !( node instanceof Element ) ) continue;
                Element objectElement = (Element)node;
                if( !objectElement.getTagName().equals( "object" ) ) continue;
                // The key text is parsed with the pool's key class; an empty key parses to null
                // before it becomes an id.
                objectIds.add( pool.getObjectId( parse( keyClass, objectElement.getAttribute( "key" ) ) ) );
            }
            
            // A single query maps every listed id that already exists to its stored object, which
            // avoids one lookup per object.
            HashMap objects = mapExistingObjects( transCtx, objectIds );
            
            for( int i = objectElements.getLength() - 1; i >= 0; i-- ) {
                Node node = objectElements.item( i );
                if( !( node instanceof Element ) ) continue;
                Element objectElement = (Element)node;
                if( !objectElement.getTagName().equals( "object" ) ) continue;
                // The key is parsed again here rather than kept from the first pass; ids with no
                // stored object get a new object.
                OmeaObject obj = getExistingObject( transCtx, objects, pool.getObjectId( parse( keyClass, objectElement.getAttribute( "key" ) ) ) );
                NodeList memberElements = objectElement.getChildNodes();
                for( int j = memberElements.getLength() - 1; j >= 0; j-- ) {
                    Node memberNode = memberElements.item( j );
                    if( !( memberNode instanceof Element ) ) continue;
                    Element memberElement = (Element)memberNode;
                    String memberString = getTextContent( memberElement );
                    String attName = memberElement.getTagName();
                    // Attribute text is parsed by the attribute's declared class, so a Date
                    // attribute is read as epoch milliseconds.
                    if( pool.isAttribute( attName ) )
                        obj.setAttribute( attName, parse( pool.getAttributeClass( attName ), memberString ) );
                    else if( JavaUtils.isEmpty( memberString ) )
                        obj.setReference( attName, null );
                    else {
                        // A non-empty reference text is taken as the key of the referenced pool,
                        // which is cast to SimplePool.
                        SimplePool ref = (SimplePool)pool.getReferencedPool( attName );
                        obj.setReference( attName, ref.getObjectId( parse( ref.getKeyClass(), memberString ) ) );
                    }
                }
            }
            
            // Checking before and after the safepoint raises both errors recorded while setting
            // values and errors reported while flushing them.
            throwIfError( listener, transCtx );
            transCtx.safepoint();
            throwIfError( listener, transCtx );
        }
        finally {
            transCtx.removeEditableContextListener( listener );
        }
    }
    
    /**
     * Same two-pass import as the SimplePool variant, but each "object" is identified by a "left"
     * and a "right" attribute, the keys of the left and right pools, and its id is built from the
     * two resulting ids.
     */
    private static void importPool( TransactionContext transCtx, Element poolsElement, PairPool pool ) throws ParseException, OmeaException {
        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        transCtx.addEditableContextListener( listener );
        
        try {
            Element poolElement = getPoolElement( poolsElement, pool.getId() );
            if( poolElement == null ) return;
            SimplePool leftPool = (SimplePool)pool.getLeftPool();
            SimplePool rightPool = (SimplePool)pool.getRightPool();
            Class keyClass = leftPool.getKeyClass();
            Class rightKeyClass = rightPool.getKeyClass();
            NodeList objectElements = poolElement.getChildNodes();
            Collection objectIds = new ArrayList( objectElements.getLength() );
            
            for( int i = objectElements.getLength() - 1; i >= 0; i-- ) {
                Node node = objectElements.item( i );
                if( !( node instanceof Element ) ) continue;
                Element objectElement = (Element)node;
                if( !objectElement.getTagName().equals( "object" ) ) continue;
                // Each side is parsed with its own pool's key class, since the two pools may use
                // different key types.
                Object left = parse( keyClass, objectElement.getAttribute( "left" ) );
                Object right = parse( rightKeyClass, objectElement.getAttribute( "right" ) );
                objectIds.add( pool.getObjectId( leftPool.getObjectId( left ), rightPool.getObjectId( right ) ) );
            }
            
            HashMap objects = mapExistingObjects( transCtx, objectIds );
            
            for( int i = objectElements.getLength() - 1; i >= 0; i-- ) {
                Node node = objectElements.item( i );
                if( !( node instanceof Element ) ) continue;
                Element objectElement = (Element)node;
                if( !objectElement.getTagName().equals( "object" ) ) continue;
                Object left = parse( keyClass, objectElement.getAttribute( "left" ) );
                Object right = parse( rightKeyClass, objectElement.getAttribute( "right" ) );
                // The pair id is rebuilt from the same left and right ids as in the first pass, so
                // it matches the keys of the lookup map.
                OmeaObject obj = getExistingObject( transCtx, objects, pool.getObjectId( leftPool.getObjectId( left ), rightPool.getObjectId( right ) ) );
                NodeList memberElements = objectElement.getChildNodes();
                for( int j = memberElements.getLength() - 1; j >= 0; j-- ) {
                    Node memberNode = memberElements.item( j );
                    if( !( memberNode instanceof Element ) ) continue;
                    Element memberElement = (Element)memberNode;
                    String memberString = getTextContent( memberElement );
                    String attName = memberElement.getTagName();
                    if( pool.isAttribute( attName ) )
                        obj.setAttribute( attName, parse( pool.getAttributeClass( attName ), memberString ) );
                    else if( JavaUtils.isEmpty( memberString ) )
                        obj.setReference( attName, null );
                    else {
                        SimplePool ref = (SimplePool)pool.getReferencedPool( attName );
                        obj.setReference( attName, ref.getObjectId( parse( ref.getKeyClass(), memberString ) ) );
                    }
                }
            }
            
            // As in the other importers, errors are checked on both sides of the safepoint that
            // flushes this pool.
            throwIfError( listener, transCtx );
            transCtx.safepoint();
            throwIfError( listener, transCtx );
        }
        finally {
            transCtx.removeEditableContextListener( listener );
        }
    }
    
    /**
     * Imports the "media" pool with the same two passes, except that a "content" child names an
     * archive entry whose bytes go to the "media contents" object with the same key, not to the
     * media object. Each media object is flushed on its own before its content is written.
     */
    private static void importMedia( TransactionContext transCtx, Element poolsElement, ZipFile importFile ) throws ParseException, OmeaException, IOException {
        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        transCtx.addEditableContextListener( listener );
        
        try {
            Element poolElement = getPoolElement( poolsElement, "media" );
            if( poolElement == null ) return;
            SimplePool pool = (SimplePool)transCtx.getMetaData().getPool( "media" );
            SimplePool contentPool = (SimplePool)transCtx.getMetaData().getPool( "media contents" );
            Class keyClass = pool.getKeyClass();
            NodeList objectElements = poolElement.getChildNodes();
            Collection objectIds = new ArrayList( objectElements.getLength() );
            
            for( int i = objectElements.getLength() - 1; i >= 0; i-- ) {
                Node node = objectElements.item( i );
                if( !( node instanceof Element ) ) continue;
                Element objectElement = (Element)node;
                if( !objectElement.getTagName().equals( "object" ) ) continue;
                objectIds.add( pool.getObjectId( parse( keyClass, objectElement.getAttribute( "key" ) ) ) );
            }
            
            HashMap objects = mapExistingObjects( transCtx, objectIds );
            
            for( int i = objectElements.getLength() - 1; i >= 0; i-- ) {
                Node node = objectElements.item( i );
                if( !( node instanceof Element ) ) continue;
                Element objectElement = (Element)node;
                if( !objectElement.getTagName().equals( "object" ) ) continue;
                Object key = parse( keyClass, objectElement.getAttribute( "key" ) );
                OmeaObject obj = getExistingObject( transCtx, objects, pool.getObjectId( key ) );
                NodeList memberElements = objectElement.getChildNodes();
                // Stays null when an object has no "content" child, and null is then stored as the
                // content.
                byte[] content = null;
                for( int j = memberElements.getLength() - 1; j >= 0; j-- ) {
                    Node memberNode = memberElements.item( j );
                    if( !( memberNode instanceof Element ) ) continue;
                    Element memberElement = (Element)memberNode;
                    String memberString = getTextContent( memberElement );
                    String attName = memberElement.getTagName();
                    // For content, only the element's "file" attribute is used: it names the zip
                    // entry to read, and the element text is ignored.
                    if( attName.equals( "content" ) )
                        content = FileStorage.readBytes( importFile.getInputStream( importFile.getEntry( memberElement.getAttribute( "file" ) ) ) );
                    else if( pool.isAttribute( attName ) )
                        obj.setAttribute( attName, parse( pool.getAttributeClass( attName ), memberString ) );
                    else if( JavaUtils.isEmpty( memberString ) )
                        obj.setReference( attName, null );
                    else {
                        SimplePool ref = (SimplePool)pool.getReferencedPool( attName );
                        obj.setReference( attName, ref.getObjectId( parse( ref.getKeyClass(), memberString ) ) );
                    }
                }
                // The media object is flushed before its content object is edited, and the content
                // is flushed again below, so every media object costs two safepoints.
                throwIfError( listener, transCtx );
                transCtx.safepoint();
                throwIfError( listener, transCtx );
                // The content object is found through the "media contents" pool using the same key
                // as the media object.
                transCtx.getEditable( contentPool.getObjectId( key ) ).setAttribute( "content", content );
                throwIfError( listener, transCtx );
                transCtx.safepoint();
                throwIfError( listener, transCtx );
            }
        }
        finally {
            transCtx.removeEditableContextListener( listener );
        }
    }
    
    /**
     * Imports the "objects" pool like importMedia, but a "tag" child names an archive entry read
     * as text and stored as the "content" attribute of the "object tags" object with the same key.
     */
    private static void importObjects( TransactionContext transCtx, Element poolsElement, ZipFile importFile ) throws ParseException, OmeaException, IOException {
        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        transCtx.addEditableContextListener( listener );
        
        try {
            Element poolElement = getPoolElement( poolsElement, "objects" );
            if( poolElement == null ) return;
            SimplePool pool = (SimplePool)transCtx.getMetaData().getPool( "objects" );
            SimplePool tagPool = (SimplePool)transCtx.getMetaData().getPool( "object tags" );
            Class keyClass = pool.getKeyClass();
            NodeList objectElements = poolElement.getChildNodes();
            Collection objectIds = new ArrayList( objectElements.getLength() );
            
            for( int i = objectElements.getLength() - 1; i >= 0; i-- ) {
                Node node = objectElements.item( i );
                if( !( node instanceof Element ) ) continue;
                Element objectElement = (Element)node;
                if( !objectElement.getTagName().equals( "object" ) ) continue;
                objectIds.add( pool.getObjectId( parse( keyClass, objectElement.getAttribute( "key" ) ) ) );
            }
            
            HashMap objects = mapExistingObjects( transCtx, objectIds );
            
            for( int i = objectElements.getLength() - 1; i >= 0; i-- ) {
                Node node = objectElements.item( i );
                if( !( node instanceof Element ) ) continue;
                Element objectElement = (Element)node;
                if( !objectElement.getTagName().equals( "object" ) ) continue;
                Object key = parse( keyClass, objectElement.getAttribute( "key" ) );
                OmeaObject obj = getExistingObject( transCtx, objects, pool.getObjectId( key ) );
                NodeList memberElements = objectElement.getChildNodes();
                // Stays null when an object has no "tag" child, and null is then stored as the tag
                // content.
                String tagContent = null;
                for( int j = memberElements.getLength() - 1; j >= 0; j-- ) {
                    Node memberNode = memberElements.item( j );
                    if( !( memberNode instanceof Element ) ) continue;
                    Element memberElement = (Element)memberNode;
                    String memberString = getTextContent( memberElement );
                    String attName = memberElement.getTagName();
                    // The text read from the zip entry named by the "file" attribute replaces any
                    // element text.
                    if( attName.equals( "tag" ) )
                        tagContent = FileStorage.readText( importFile.getInputStream( importFile.getEntry( memberElement.getAttribute( "file" ) ) ) );
                    else if( pool.isAttribute( attName ) )
                        obj.setAttribute( attName, parse( pool.getAttributeClass( attName ), memberString ) );
                    else if( JavaUtils.isEmpty( memberString ) )
                        obj.setReference( attName, null );
                    else {
                        SimplePool ref = (SimplePool)pool.getReferencedPool( attName );
                        obj.setReference( attName, ref.getObjectId( parse( ref.getKeyClass(), memberString ) ) );
                    }
                }
                // The object is flushed first, then its tag content is written and flushed, giving
                // two safepoints per object.
                throwIfError( listener, transCtx );
                transCtx.safepoint();
                throwIfError( listener, transCtx );
                transCtx.getEditable( tagPool.getObjectId( key ) ).setAttribute( "content", tagContent );
                throwIfError( listener, transCtx );
                transCtx.safepoint();
                throwIfError( listener, transCtx );
            }
        }
        finally {
            transCtx.removeEditableContextListener( listener );
        }
    }
    
    /**
     * Imports the "types" pool in rounds, so that each parent type is written and flushed before
     * its children. The first pass records each object element by key and the key of its "parent"
     * child. Each round then writes the keys whose parent is no longer pending.
     */
    private static void importTypes( TransactionContext transCtx, Element poolsElement ) throws ParseException, OmeaException {
        String poolName = "types";
        ErrorReportingEditableContextListener listener = new ErrorReportingEditableContextListener();
        transCtx.addEditableContextListener( listener );
        
        try {
            Element poolElement = getPoolElement( poolsElement, poolName );
            if( poolElement == null ) return;
            SimplePool pool = (SimplePool)transCtx.getMetaData().getPool( poolName );
            Class keyClass = pool.getKeyClass();
            NodeList objectElements = poolElement.getChildNodes();
            // Key to "object" element, used to find an object's members when its round comes.
            HashMap objectElementMap = new HashMap();
            // Key to parent key, with null for no parent; the rounds process exactly the keys
            // recorded here.
            HashMap objectParentMap = new HashMap();
            Collection objectIds = new ArrayList( objectElements.getLength() );
            
            for( int i = objectElements.getLength() - 1; i >= 0; i-- ) {
                Node node = objectElements.item( i );
                if( !( node instanceof Element ) ) continue;
                Element objectElement = (Element)node;
                if( !objectElement.getTagName().equals( "object" ) ) continue;
                Object key = parse( keyClass, objectElement.getAttribute( "key" ) );
                objectElementMap.put( key, objectElement );
                objectIds.add( pool.getObjectId( key ) );
                
                NodeList memberElements = objectElement.getChildNodes();
                for( int j = memberElements.getLength() - 1; j >= 0; j-- ) {
                    Node memberNode = memberElements.item( j );
                    if( !( memberNode instanceof Element ) ) continue;
                    Element memberElement = (Element)memberNode;
                    if( !memberElement.getTagName().equals( "parent" ) ) continue;
                    String parent = getTextContent( memberElement );
                    // Empty parent text maps to null, so such a type is ready in the first round.
                    objectParentMap.put( key, JavaUtils.isEmpty( parent ) ? null : parse( keyClass, parent ) );
                    // Only one "parent" child is read; because members are scanned from last to
                    // first, the last one in the document wins.
                    break;
                }
            }
            
            HashMap objects = mapExistingObjects( transCtx, objectIds );
            Set objectsImported = new HashSet();
            
            // types are imported in rounds, so that each parent is stored before its children
            while( !objectParentMap.isEmpty() ) {
                for( Iterator iter = objectParentMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    Object key = entry.getKey();
                    Object parentKey = entry.getValue();
                    // A type waits while its parent is still pending; a parent key absent from the
                    // map, either already written or not in the archive, does not hold it back.
                    // Example: A with no parent, B under A, C under B are written in rounds one,
                    // two and three.
                    if( parentKey != null && objectParentMap.containsKey( parentKey ) ) continue;
                    
                    // Keys are removed only after the round ends, so a child whose parent is
                    // written in this round waits for the next round, after the safepoint.
                    objectsImported.add( key );
                    Element objectElement = (Element)objectElementMap.get( key );
                    OmeaObject obj = getExistingObject( transCtx, objects, pool.getObjectId( key ) );
                    NodeList memberElements = objectElement.getChildNodes();
                    
                    for( int i = memberElements.getLength() - 1; i >= 0; i-- ) {
                        Node memberNode = memberElements.item( i );
                        if( !( memberNode instanceof Element ) ) continue;
                        Element memberElement = (Element)memberNode;
                        String memberString = getTextContent( memberElement );
                        String attName = memberElement.getTagName();
                        if( pool.isAttribute( attName ) )
                            obj.setAttribute( attName, parse( pool.getAttributeClass( attName ), memberString ) );
                        else if( JavaUtils.isEmpty( memberString ) )
                            obj.setReference( attName, null );
                        else {
                            SimplePool ref = (SimplePool)pool.getReferencedPool( attName );
                            obj.setReference( attName, ref.getObjectId( parse( ref.getKeyClass(), memberString ) ) );
                        }
                    }
                }
                
                for( Iterator i = objectsImported.iterator(); i.hasNext(); ) {
                    objectParentMap.remove( i.next() );
                }
                objectsImported.clear();
                // The safepoint at the end of each round flushes the parents before the next round
                // writes their children.
                throwIfError( listener, transCtx );
                transCtx.safepoint();
                throwIfError( listener, transCtx );
            }
            // Checks and flushes once more after the rounds, which also covers an archive with no
            // recorded parents.
            throwIfError( listener, transCtx );
            transCtx.safepoint();
            throwIfError( listener, transCtx );
        }
        finally {
            transCtx.removeEditableContextListener( listener );
        }
    }
    
    /**
     * Returns an editable copy of the object found by mapExistingObjects, or creates a new
     * permanent object matching exactly this id when none exists.
     */
    private static OmeaObject getExistingObject( TransactionContext transCtx, HashMap objects, OmeaObjectId objId ) throws OmeaException {
        if( objects.containsKey( objId ) ) return transCtx.getEditable( (OmeaObject)objects.get( objId ) );
        OmeaObject obj = transCtx.newTransitoryObject( Queries.is( objId ) );
        obj.makePermanent();
        return obj;
    }
    
    /**
     * Returns only the value of the first child node: "abc" for an element holding that text, null
     * for an empty element, and null when the first child is an element.
     */
    private static String getTextContent( Element element ) {
        NodeList childs = element.getChildNodes();
        return childs.getLength() > 0 ? childs.item( 0 ).getNodeValue() : null;
    }
    
    /**
     * Maps each id found in the store to its object; ids not found are simply absent, and an empty
     * collection skips the query.
     */
    private static HashMap mapExistingObjects( TransactionContext transCtx, Collection objectIds ) throws OmeaException {
        HashMap objects = new HashMap();
        
        if( !objectIds.isEmpty() ) {
            QueryResult result = transCtx.select( Queries.oneOf( objectIds ) );
            while( result.hasNext() ) {
                OmeaObject obj = result.next();
                objects.put( obj.getId(), obj );
            }
        }
        
        return objects;
    }
    
    /**
     * Rethrows the last error recorded by the listener, if any.
     */
    private static void throwIfError( ErrorReportingEditableContextListener listener, TransactionContext transCtx ) throws OmeaException {
        if( listener.getLastError() != null )
            throw listener.getLastError();
    }
    
    /**
     * Searches from the last child backwards, so if two pools share a name, the one later in the
     * document is returned; returns null when none matches.
     */
    private static Element getPoolElement( Element elem, String name ) {
        NodeList elements = elem.getChildNodes();
        for( int i = elements.getLength() - 1; i >= 0; i-- ) {
            Node node = elements.item( i );
            if( !( node instanceof Element ) ) continue;
            Element poolElement = (Element)node;
            if( !poolElement.getTagName().equals( "pool" ) ) continue;
            if( !name.equals( poolElement.getAttribute( "name" ) ) ) continue;
            return poolElement;
        }
        return null;
    }
      
    /**
     * Null or empty text gives null for any type. A Date is read as epoch milliseconds, so "1000"
     * is one second after the epoch; every other class is parsed by its FormatHandlers handler.
     */
    private static Object parse( Class type, String str ) throws ParseException {
        if( str == null || str.length() == 0 ) return null;
        if( type == Date.class )
            return new Date( Long.parseLong( str ) );
        return FormatHandlers.formatHandlerForClass( type ).parse( str );
    }
    
    /**
     * Delegates to the Instance's clear method.
     */
    public static void clearCache( Instance inst ) {
        inst.clear();
    }
}
