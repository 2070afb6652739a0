/*
 * Scans objects of the "objects" pool for "$*" followed by decimal digits, resolves each number to
 * an object, and shows either the objects one object references, the objects that reference it, or
 * a graph of these links. Content comes from pending modifications when the object has unsaved
 * changes, otherwise from the "content" attribute of the object's "tag" reference. Referee and
 * graph scans run on a ProcessMonitor thread started by startMonitoredProcess, which clears the
 * shared static abort flag; the monitor's stop button sets it, and each scan loop then returns
 * null. Results are shown on the Swing event thread through invokeLater. setModificationInfo must
 * be called before any scan, because getContent reads modificationInfo without a null check.
 */
package solvitix.tools.relgraph;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.ModificationInfo;

import palio.application.gui.CommonFrame;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.delegate.SelectionDelegate;
import torn.gui.GUIUtils;
import torn.gui.frame.TornFrame;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.util.process.ProcessMonitor;

/**
 * This is collection of tools for showing an object's
 * relationships to other objects.
 */
@SuppressWarnings("unchecked")
public class ObjectRelationshipTools {

    /**
     * Holds unsaved edits that getContent prefers over stored content; it is static and so shared
     * by every caller of this class.
     */
    static ModificationInfo modificationInfo;
    /**
     * Handed to every ObjectsListFrame opened here, so all result lists report selections to the
     * same delegate.
     */
    static SelectionDelegate selectionDelegate;

    public static void setModificationInfo(ModificationInfo modificationInfo) {
        ObjectRelationshipTools.modificationInfo = modificationInfo;
    }

    public static void setSelectionDelegate(SelectionDelegate selectionDelegate) {
        ObjectRelationshipTools.selectionDelegate = selectionDelegate;
    }

    /*==================================================================================
     *  Find references
     *================================================================================*/

    private static boolean isDigit(int c) {
        // Only the ASCII digits '0' to '9' count, so other Unicode digits never start or continue
        // a reference number.
        return c >= '0' && c <= '9';
    }

    /**
     * This searches for object references within the content of <tt>madeByObject</tt> and
     * places the referenced object ids to <tt>output</tt>.
     * This algorithm is slow due to content retrieval.
     */
    private static Collection findObjectReferences( Session context,
                                                    OmeaObjectId madeByObject, Collection output ) throws OmeaException
    {
        // Content is read once per call, and this read is what makes every scan costly.
        String content = getContent( context, madeByObject );
        int len = content.length();
        int i = 0;
        // Requires at least three characters from i ('$', '*', one digit), which keeps the charAt
        // calls at i+1 and i+2 inside the string.
        while( i < len - 2 ) {
            if( content.charAt( i ) != '$' ) {
                ++i;
                continue;
            }
            // i now points past the '$'; when the next character is not '*', i is not advanced
            // again, so that character is checked as a possible '$' (in "$$*5" the second '$'
            // still starts a reference).
            ++i;
            if( content.charAt( i ) != '*' ) {
                // Not a reference; this character may start one.
                continue;
            }
            ++i;
            int c;
            // A non-digit after "$*" is left unconsumed and checked again at the top of the loop.
            if( ! isDigit( c = content.charAt( i ) ) ) {
                // Not a numeric reference; continue scanning from here.
                continue;
            }
            ++i;
            // Example: in "x$*42y" the '4' gives 4, the '2' gives 10*4+2 = 42, and the loop stops
            // at 'y' with i on it.
            long number = c - '0';
            while( i < len && isDigit( c = content.charAt( i ) ) ) {
                number = 10*number + (c - '0');
                ++i;
                // Once the value passes Long.MAX_VALUE it wraps to a negative number and digit
                // reading stops; any digits left are then skipped as ordinary characters.
                if( number < 0 ) break; // overflow
            }

            // The number is resolved within the objects pool only.
            OmeaObjectId referencedId = ((SimplePool)context.palio().pool("objects")).getObjectId(new Long(number));
            OmeaObject referencedObject = context.palio().context().get(referencedId, false);
            // Numbers with no matching object give null here and are dropped, so only ids of
            // existing objects are added.
            if( referencedObject != null ) output.add( referencedObject.getId() );
        }

        // Returns the same collection it was given, so the caller decides between a HashSet, which
        // removes duplicates, and a reused list.
        return output;
    }

    /**
     * Pending modifications win, so scans see unsaved edits; stored content follows the object's
     * "tag" reference to its "content" attribute, and a missing attribute yields "".
     */
    private static String getContent(Session context, OmeaObjectId object) throws OmeaException {
        // Search modification information first.
        if( modificationInfo.getModifiedItems().contains( object ) ) {
            return (String)modificationInfo.getItemContent( object );
        } else {
            String content = (String)context.palio().context().get(context.palio().context().get(object).getReference("tag")).getAttribute("content");
            return content != null ? content : "";
        }
    }

    /**
     * Performs a scan of the entire collection of objects and finds objects
     * that are referees. Result is placed into <tt>output</tt>.
     */
    private static Collection grabReferees( Session context,
                                            OmeaObjectId root, Collection output ) throws OmeaException
    {
        // Iterate over objects and store those that refer to this object.
        QueryResult allObjects = context.palio().context().select( Queries.all(context.palio().pool("objects")) );
        // abort is checked before each object, so a stop takes effect between objects; returning
        // null tells the caller the scan was cancelled.
        while( ! abort ) {
            if( ! allObjects.hasNext() ) return output;

            OmeaObject object = allObjects.next();
            // Every object in the pool is scanned with a fresh set, and the object is kept when
            // root appears among its references; root itself is kept if it references itself.
            if( ! findObjectReferences( context, object.getId(), new HashSet() ).contains( root ) ) continue;

            // A reference was found in this object.
            output.add( object.getId() );
        }

        // Aborted
        return null;
    }

    /*==================================================================================
     *  Show simple information frame
     *================================================================================*/

    public static void showReferencedObjects( Frame parent, Session context,
                                              OmeaObjectId object )
    {
        // Runs on the calling thread with no monitor, since it scans only one object's content.
        try {
            // Grab all referenced object ids
            Collection referencedObjects = findObjectReferences( context, object, new HashSet() );
            // The HashSet passed in means an object referenced several times is listed once.
            if( referencedObjects.isEmpty() ) {
                Messages.showInfoMessage( parent, Language.getText("objects.relationship.no-references") );
                return;
            }

            // Create window that shows the objects
            ObjectsListFrame frame = new ObjectsListFrame(context,
                Language.getText("objects.relationship.reference-list", object.toString()) );
            // The parent may be any Frame here, because the parent frame is taken from the
            // component rather than cast.
            frame.setParentFrameFromComponent( parent );
            frame.setContent( referencedObjects );
            frame.setSelectionDelegate( selectionDelegate );
            frame.pack();
            GUIUtils.toScreenCorner( frame, 8 );

            // Show the frame
            frame.show();
            frame.toFront();
        } catch( OmeaException ex ) {
            Messages.showErrorMessage( ex );
        }
    }

    /*==================================================================================
     *  Find & show referee objects
     *================================================================================*/

    /*
     *  Set when the user stops the monitored process.
     */
    static private volatile boolean abort;

    /**
     * Runs on the monitor thread started by showRefereeObjects; UI work is handed to the event
     * thread below.
     */
    public static void doShowRefereeObjects( final Frame parent,
                                             final Session context,
                                             final OmeaObjectId object )
    {
        try {
            // Grab all referee object ids
            final Collection refereeObjects = grabReferees( context, object, new ArrayList() );
            // When the user stopped the scan, grabReferees returned null, and nothing is shown.
            if( abort ) return;

            // Frames and dialogs are created on the Swing event thread, not on the monitor thread
            // doing the scan.
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    // Show no referees
                    if( refereeObjects.isEmpty() ) {
                        Messages.showInfoMessage( parent,
                                Language.getText("objects.relationship.no-referee") );
                        return;
                    }

                    // Create window that shows the objects
                    ObjectsListFrame frame = new ObjectsListFrame(context,
                        Language.getText("objects.relationship.referee-list", object.toString()) );
                    // Unlike showReferencedObjects, parent is cast to TornFrame, so this path
                    // requires a TornFrame parent.
                    frame.setParentFrame( (TornFrame) parent );
                    frame.setContent( refereeObjects );
                    frame.setSelectionDelegate( selectionDelegate );
                    frame.pack();
                    GUIUtils.toScreenCorner( frame, 8 );

                    // Show the frame
                    frame.show();
                    frame.toFront();
            }});
        } catch( final OmeaException ex ) {
            // Scan failures are reported on the event thread as well, because the exception arises
            // on the monitor thread.
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    Messages.showErrorMessage( ex );
                }
            });
        }
    }

    /**
     * Public entry point; the whole-pool scan runs under a cancellable wait dialog.
     */
    public static void showRefereeObjects( final Frame parent,
                                           final Session context,
                                           final OmeaObjectId object )
    {
        startMonitoredProcess( parent, new Runnable() {
            public void run() {
                doShowRefereeObjects( parent, context, object );
            }
        });
    }

    /*==================================================================================
     *  Building of complete reference graph:
     *================================================================================*/

    private static ReferenceGraph buildFullReferenceGraph( Session context )
        throws OmeaException
    {
        // One list is reused for every object and cleared before each scan, so each node is
        // inserted with only its own references.
        Collection referencedObjects = new ArrayList();
        ReferenceGraph referenceGraph = new ReferenceGraph();
        QueryResult allObjects = context.palio().context().select( Queries.all(context.palio().pool("objects")) );

        // Builds a node for every object in the pool; returns null when stopped, which callers
        // detect through abort.
        while( ! abort ) {
            if( ! allObjects.hasNext() ) return referenceGraph;
            OmeaObjectId object = allObjects.next().getId();
            referencedObjects.clear();
            findObjectReferences( context, object, referencedObjects );
            referenceGraph.insertNode( object, referencedObjects );
        }

        // Aborted
        return null;
    }

    /*==================================================================================
     *  Building of partial reference graph
     *================================================================================*/

    private static ReferenceGraph buildPartialReferenceGraph( Session context,
                                                              OmeaObjectId forObject )
        throws OmeaException
    {
        // Breadth-first walk from forObject along outgoing references; objectsToScan grows while
        // the index loop runs, so new references are visited in the same pass.
        ArrayList objectsToScan = new ArrayList();
        objectsToScan.add( forObject );
        HashSet scannedObjects = new HashSet();
        Collection referencedObjects = new ArrayList();
        ReferenceGraph referenceGraph = new ReferenceGraph();

        for( int i=0; i<objectsToScan.size(); i++ ) {
            // Checked once per queued id, so a stop takes effect before the next content read.
            if( abort ) return null;

            OmeaObjectId object = (OmeaObjectId) objectsToScan.get( i );
            // Ids can be queued many times, but each is scanned once. Example: A refers to B and B
            // to A; the queue becomes [A,B,A] and the second A is skipped, which ends the walk.
            if( scannedObjects.contains(object) ) continue;
            referencedObjects.clear();
            findObjectReferences( context, object, referencedObjects );
            referenceGraph.insertNode( object, referencedObjects );
            objectsToScan.addAll( referencedObjects );
            scannedObjects.add( object );
        }

        return referenceGraph;
    }

    /*==================================================================================
     *  Main reference graph frame
     *================================================================================*/

    private static final class ReferenceGraphFrame extends CommonFrame {

        /**
         * Built in the constructor and read by createMenuBar for its actions.
         */
        private final GraphView graphView;

        public ReferenceGraphFrame( Frame parent,
                                    Session context,
                                    ReferenceGraph referenceGraph,
                                    Collection rootObjects )
        {
            super( Language.getText("objects.graph.frame-title") );
            // The parent is cast to TornFrame, so callers must pass one.
            setParentFrame( (TornFrame) parent );

            graphView = new GraphView( context, referenceGraph, rootObjects );
            graphView.setBorder( new EmptyBorder(20,20,20,20) );
            setContentPane( new JScrollPane(graphView) );
            // The menu bar is created after graphView is assigned, because its only menu holds the
            // view's actions.
            setJMenuBar( createMenuBar() );

            pack();
        }

        private JMenuBar createMenuBar() {
            return GUIUtils.createMenuBar( new Object[] {
                GUIUtils.createMenu( Language.getText("objects.graph.operations-menu"), graphView.getActions() )
            });
        }
    }

    /*==================================================================================
     *  Showing of the graph
     *================================================================================*/

    private static void doShowPartialReferenceGraph( final Frame parent,
                                                     final Session context,
                                                     final OmeaObjectId forObject )
    {
        try {
            // A null forObject selects the scan of the whole pool.
            final ReferenceGraph referenceGraph = forObject == null ? buildFullReferenceGraph( context ) : buildPartialReferenceGraph( context, forObject );
            // A stopped build returns null; this check keeps a null graph from reaching the frame.
            if( abort ) return;

            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    // The full graph starts from its own roots; the partial graph starts from the
                    // requested object alone.
                    ReferenceGraphFrame frame = new ReferenceGraphFrame( parent, context,
                        referenceGraph, forObject == null ? referenceGraph.getRoots() : Collections.singleton(forObject) );

                    GUIUtils.maximize( frame );
                    frame.show();
                    frame.toFront();
                }
            });
        } catch( final OmeaException ex ) {
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    Messages.showErrorMessage( ex );
                }
            });
        }
    }

    /**
     * Public entry point; a null forObject shows the graph of the whole pool.
     */
    public static void showPartialReferenceGraph( final Frame parent,
                                                  final Session context,
                                                  final OmeaObjectId forObject )
    {
        startMonitoredProcess( parent, new Runnable() {
            public void run() {
                doShowPartialReferenceGraph( parent, context, forObject );
        }});
    }

    public static void showFullReferenceGraph( final Frame parent, final Session context ) {
        showPartialReferenceGraph( parent, context, null );
    }

    /*==================================================================================
     *  General frame and process monitoring operations
     *================================================================================*/

    private static void startMonitoredProcess( Frame parent, Runnable process ) {
        // Reset before each run; the flag is static, so it is shared by every monitored process
        // started here.
        abort = false;
        // Stopping only sets the flag and does not interrupt the thread; the scan loops see it at
        // their next check.
        ProcessMonitor monitor = new ProcessMonitor( 2000, process ) {

            protected void stopProcess( Thread processThread ) {
                abort = true;
            }
        };

        // Initialize the dialog.
        monitor.setWaitDialogTitle( Language.getText("objects.graph.please-wait-title") );
        monitor.setWaitDialogText( Language.getText("objects.graph.please-wait-text") );
        monitor.setWaitDialogParent( parent );
        monitor.setWaitDialogStopButtonText( CommonsLanguage.getText("generics.cancel") );

        // Starts the process; the wait dialog offers the cancel button that leads to stopProcess.
        monitor.start();
    }
}
