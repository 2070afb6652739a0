/*
 * Shows every object of the "globals" pool in a table with name, value, default value and
 * description columns, plus refresh, create, delete and edit actions. The name column is the
 * object's key, while the other columns are attributes. Editing goes through a generic form action
 * that calls createForm(true) by reflection. Creation opens a modal CreateParameterFrame that uses
 * createForm(false), which adds the name field, and it commits a new object keyed by that name in
 * the shared local context, or cancels the pending changes when that fails.
 */
package solvitix.types;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;

import palio.application.gui.CommonTable;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.StandardFormFrame;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataTransfer;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.util.Function;
import torn.util.VetoException;

/**
 * This class provides selection pane for editing global parameters.
 */
@SuppressWarnings("unchecked")
public class Globals {

    /**
     * Serves as the pool id, the edit action type and the locale key; createContent asserts that
     * its set comes from this pool.
     */
    public static final String TYPE = "globals";

    private final PalioEnvironment environment;

    /**
     * The environment supplies the context, the pool and the shared local context used when
     * saving.
     */
    public Globals( PalioEnvironment environment ) {
        this.environment = environment;
    }

    /*==================================================================================
    *  Global
    *================================================================================*/

    public OmeaContext context() {
        return environment.context();
    }

    /**
     * The pool is always looked up by TYPE.
     */
    public SimplePool pool() {
        return (SimplePool) environment.pool(TYPE);
    }

    /*==================================================================================
     *  Content model
     *================================================================================*/

    /*
     *  Creates content
     */
    private DefaultContentModel createContent( OmeaObjectSetModel items ) {
        // Guards against building globals content over a set from another pool.
        assert items.getPool().getId().equals( TYPE );
        OmeaToObjectFunctionConverter converter = Functions.converter( items, context() );
        DefaultContentModel<OmeaObjectId> content = new DefaultContentModel( Spaces.omeaPool(pool()) );
        // "name" is the object's key, not an attribute, which is why creation builds the id from
        // the entered name.
        content.add( "name", converter.key() );
        content.add( "value", converter.attribute("value") );
        content.add( "default_value", converter.attribute("default_value") );
        content.add( "description", converter.attribute("description") );
        return content;
    }

    /*==================================================================================
     *  Selection
     *================================================================================*/

    /**
     * Creates a table selector for all global parameters.
     */
    private Selector createFilteredListSelector() {

        // Create and initialize model
        OmeaObjectSetModel set = new SimpleSetModel( context(), Queries.all(pool()) );
        // The set has no filter, so the table lists every global.
        ObjectContentModel content = createContent( set );
        // Rows are sorted by name in ascending order.
        ObjectListModel list = (ObjectListModel) new SetBasedListModel( (ObjectSetModel) set,
            content.extractSlot("name"), Comparators.default_ascending );

        // Create list component
        ColumnsConfiguration columns = new ColumnsConfiguration( new ColumnsConfiguration.Column[] {
            new ColumnsConfiguration.Column("name", CommonsLanguage.getText("generics.name")),
            new ColumnsConfiguration.Column("value", CommonsLanguage.getText("generics.value")),
            new ColumnsConfiguration.Column("default_value", CommonsLanguage.getText("generics.default_value")),
            new ColumnsConfiguration.Column("description", CommonsLanguage.getText("generics.description"))
        });

        // Columns are matched to content slots by the slot names given above.
        CommonTable jTable = new CommonTable( list, content, columns );
        ObjectTransferModel allTransfers =
                OmeaModels.compoundTransferModels( list, content );

        // Create selector and its pane
        JLabel header = new JLabel( Language.getText("globals.title") );
        header.setHorizontalAlignment( SwingConstants.CENTER );
        JPanel top = Swing.borderHorizontal( 2, null, header,
            Swing.staticToolbar(new Object[]{ActionBuilder.defaultRefreshAction((ObjectSetModel) set)}) );
        top.setPreferredSize( new Dimension(26,26) );
        TableSelector selector = new TableSelector( jTable, Swing.borderVertical(2, top,
            new ObjectTransferBorder(new JScrollPane(jTable), allTransfers), null),
            list, (ObjectSetModel) set );
        // Errors from drag and drop transfers are shown on the selector's pane.
        Messages.showTransferErrors( selector.getPane(), allTransfers );
        // Auto selection is off, so no row is selected when the table is filled.
        selector.setAutoSelectionEnabled( false );

        // Create operation handlers
        // Remove selected
        Action deleteAction = ActionBuilder.action_delete_selected( selector,
            environment, actionLocale() );
        // Create handlers
        Action createAction = ActionBuilder.action_create( selector,
            create_form(selector), actionLocale() );
        // Edit
        Action editAction = ActionBuilder.action_edit_form( selector,
            TYPE, environment, Dynamic.factory(new MethodInvocation(this,"createForm"), new Object[]{Boolean.TRUE}),
            actionLocale() );

        // Install buttons to pane.
        top.add( Swing.staticToolbar(new Object[]{
            createAction, deleteAction, editAction }), "West" );

        // The toolbar with create, delete and edit was added to the header before returning.
        return selector;
    }

    /*==================================================================================
     *  Forms
     *================================================================================*/

    public Form createForm( boolean edition ) {
        // The edit action calls this by reflection with TRUE, and the creation frame calls it with
        // FALSE.
        StandardForm form = new StandardForm( new FlowFormLayout() );
        // The name field appears only on creation, because the name is the object key and cannot
        // be changed afterwards.
        if( ! edition ) {
            FormUtils.addStringField( form, "name", CommonsLanguage.getText("generics.name"), true, 50 );
            form.nextLine();
        }
        // Value and default value are laid out on lines of their own.
        FormUtils.addStringField( form, "value", CommonsLanguage.getText("generics.value"), false, 200 );
        form.nextLine();
        FormUtils.addStringField( form, "default_value", CommonsLanguage.getText("generics.default_value"), false, 200 );
        form.nextLine();
        // The description uses a multi-line text area.
        FormUtils.addTextAreaField( form, "description", CommonsLanguage.getText("generics.description"), false, 500 );
        form.nextLine();
        return form;
    }

    /*==================================================================================
     *  Selection pane
     *================================================================================*/

    /*
     *  The selection pane consists of a JTable for displaying the parameters
     *  and a standard toolbar for editing individual parameters.
     */

    /**
     * Creates selection pane.
     */
    public Selector createSelectionPane() {
        // Create selector
        return createFilteredListSelector();
    }

    /*==================================================================================
     *  Action locale
     *================================================================================*/

    private ActionLocale actionLocale = null;

    /**
     * Created on first use; it also gives the creation frame its title.
     */
    private ActionLocale actionLocale() {
        if( actionLocale == null ) actionLocale = new DefaultActionLocale(TYPE);
        return actionLocale;
    }

    /*==================================================================================
     *  Creation of globals
     *================================================================================*/

    /**
     * Returns the operation that opens the creation frame.
     */
    public Function create_form( final Selector selector ) {

        // The handler is both the toolbar function and the factory for its window; the popup proxy
        // is handed this handler as its Factory.
        class Handler extends Function implements Factory {

            final WindowPopupProxy popupProxy = WindowPopupManager.reuseOneWindow( this );

            public Handler() {
                super(0);
            }

            /**
             * Opening goes through the proxy, so repeated clicks use the proxy's one window
             * instead of building new frames.
             */
            public Object invoke() {
                popupProxy.popupWindow();
                return null;
            }

            public Object createObject() {
                // Each frame is placed over the selector's pane and selects the new object when
                // creation succeeds.
                return new CreateParameterFrame( selector.getPane(), selector );
            }
        }

        // A new handler, and so a new proxy, is built on each call to create_form.
        return new Handler();
    }

    private class CreateParameterFrame extends StandardFormFrame {

        private final Selector selector;
        private final Form form;

        public CreateParameterFrame( Component parent, Selector selector ) {
            // OK and Close buttons; Enter triggers OK and Escape cancels.
            super( Globals.this.actionLocale().creation(), OK_BUTTON | CLOSE_BUTTON | OK_ON_ENTER | CANCEL_ON_ESCAPE );
            this.selector = selector;
            // createForm() below returns this field, so it is set before setupFrame() lays out the
            // frame.
            this.form = Globals.this.createForm( false );

            // Modal, so the table cannot be used while a parameter is being created.
            setModal( true );
            // Initialize the frame
            setParentFrameFromComponent( parent );
            setupFrame();
            pack();
            // When the pane sits inside a scroll pane, the frame is centred on the visible
            // viewport instead of the scrolled component.
            if( parent.getParent() instanceof JViewport ) {
                parent = parent.getParent();
            }
            GUIUtils.centerOn( this, parent );
        }

        /**
         * Returns the form built in the constructor, so getForm() reads the fields the user typed
         * into.
         */
        protected Form createForm() {
            return form;
        }

        /**
         * Creates the global parameter from the form data.
         */
        protected boolean performAction() {
            // Builds the object from the name key, makes it permanent, copies the form fields into
            // it, commits, and then closes the frame.
            try {
                String name = (String) getForm().getField("name");
                // The object is created in the shared local context with the id the pool derives
                // from the entered name.
                OmeaObject newObject = environment.sharedLocalContext().newTransitoryObject(
                    Queries.is(pool().getObjectId(name)) );
                newObject.makePermanent();
                DataTransfer.exportDataToObject( newObject, getForm() );
                // Nothing is stored until this commit; any earlier failure reaches the catch
                // block.
                environment.sharedLocalContext().commitChanges();
                close();
                // Select this object
                try {
                    // Selecting the new row is done after the commit, so a refused selection does
                    // not undo the creation.
                    selector.setSelectedItem( newObject.getId() );
                } catch( VetoException ex ) {
                    // Selection refused; the object stays created.
                }
                // true reports a successful create to the frame.
                return true;
            } catch( OmeaException ex ) {
                // Pending changes in the shared local context are discarded, so a failed create
                // leaves nothing behind; false reports the failure to the frame.
                environment.sharedLocalContext().cancelChanges();
                Messages.showErrorMessage( ex );
                return false;
            }
        }
    }
}
