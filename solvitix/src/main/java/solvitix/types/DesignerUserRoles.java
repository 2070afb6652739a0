/*
 * Shows the designer-roles objects that belong to the user chosen in another selector, as a sorted
 * list with refresh, create and delete actions. The list's set model starts empty and is
 * re-filtered on each selection change of the user selector, keeping roles whose "user" reference
 * equals the selected user. New roles come from a form offering DesignerRoles.ALL as names, and
 * the setup step links each new role to the user selected at that moment. The content model and
 * action locale are each built on first use and then reused.
 */
package solvitix.types;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.OmeaType;

import palio.application.gui.CommonList;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.Messages;
import palio.application.util.OmeaObjectSetup;
import palio.services.users.DesignerRoles;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.DataModels;
import torn.gui.form.FieldValidators;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;

/**
 * This class provides selection pane for editing designer roles of a user.
 */
@SuppressWarnings("unchecked")
public class DesignerUserRoles extends OmeaType {

    /**
     * Supplies the context, the pools and the environment needed by the create and delete actions.
     */
    private final PalioEnvironment environment;

    public DesignerUserRoles( PalioEnvironment environment ) {
        this.environment = environment;
    }

    /*==================================================================================
    *  Global
    *================================================================================*/

    @Override
    public String type() {
        // This string is also the pool name, the type given to the create action and the key of
        // the action locale.
        return "designer-roles";
    }

    @Override
    public OmeaContext context() {
        return environment.context();
    }

    @Override
    public SimplePool pool() {
        // The pool is looked up by type(), so it is the "designer-roles" pool.
        return (SimplePool) environment.pool(type());
    }

    /*==================================================================================
     *  Content model
     *================================================================================*/

    /*
     *  Creates content
     */
    private ObjectContentModel<OmeaObjectId> createContent() {
        // Content has one slot, "title", filled from the role's systemId attribute; the list shows
        // and sorts by it.
        DefaultContentModel<OmeaObjectId> content = new DefaultContentModel( space() );
        OmeaToObjectFunctionConverter2 builder = Functions.converter( space(), context() );
        content.add( "title", builder.convert( OmeaFunctions.attribute(pool(), "systemId") ) );
        return content;
    }

    private ObjectContentModel<OmeaObjectId> content = null;

    /**
     * Returns content for space objects.
     */
    public ObjectContentModel<OmeaObjectId> getContent() {
        // Built on first call and reused afterwards, so the list and its renderer share one model.
        if( content == null ) content = createContent();
        return content;
    }

    /*==================================================================================
     *  Edit
     *================================================================================*/

    private OmeaObjectSetModel createFilteredModel( Selector userSelector ) {
        // Starts with Queries.none, so no roles are listed until a user is selected.
        final SimpleSetModel model = new SimpleSetModel( context(), Queries.none(pool()) );
        userSelector.addObjectSelectionListener( new SelectedObjectListener() {
            // Roles are where user = selectedUser.
            public void selectedObjectChanged( Object previous, Object next ) {
                // Clearing the user selection clears the filter rather than keeping the last
                // user's roles.
                if (next == null) {
                    model.setEmptyFilter();
                } else {
                    // Keeps roles whose "user" reference points to the newly selected user.
                    model.setFilter(Queries.refAccess(DesignerUserRoles.this.pool(), "user", (OmeaObjectId) next));
                }
            }
        });
        return model;
    }

    /**
     * Creates a list selector for filter.
     */
    private Selector createFilteredListSelector( final Selector userSelector ) {

        // Create and initialize model
        OmeaObjectSetModel set = createFilteredModel( userSelector );
        ObjectContentModel<OmeaObjectId> content = getContent();
        // Rows are ordered by the "title" slot in ascending order.
        ObjectListModel list = (ObjectListModel) new SetBasedListModel( (ObjectSetModel) set,
            content.extractSlot("title"), Comparators.default_ascending );

        // Create list component
        CommonList jList = new CommonList( SwingModels.createList( list, content ) );
        jList.setCellRenderer( SwingModels.createListRenderer(new ObjectContentModel[]{ content }) );
        // Transfers are combined from the list and content models; transfer errors are shown on
        // the selector pane below.
        ObjectTransferModel allTransfers =
                OmeaModels.compoundTransferModels( list, content );
        // Create selector and its pane
        JLabel header = new JLabel( lang("title") );
        header.setHorizontalAlignment( SwingConstants.CENTER );
        JPanel top = Swing.borderHorizontal( 2, null, header,
                Swing.staticToolbar(new Object[]{
                ActionBuilder.defaultRefreshAction((ObjectSetModel) set)}) );
        // A fixed preferred size for the header strip keeps it compact above the list.
        top.setPreferredSize( new Dimension(26,26) );
        ListSelector selector = new ListSelector( jList, Swing.borderVertical(2, top,
            new ObjectTransferBorder(new JScrollPane(jList), allTransfers), null),
            list, (ObjectSetModel) set );
        Messages.showTransferErrors( selector.getPane(), allTransfers );
        // Auto selection is off, so no role is selected for the user when the list changes.
        selector.setAutoSelectionEnabled( false );

        // Create operation handlers
        final Factory formFactory =
                Dynamic.factory( new MethodInvocation(this,"createForm"), new Object[]{ Boolean.FALSE } );
        // Remove selected
        Action deleteAction = ActionBuilder.action_delete_selected( selector,
            environment, actionLocale() );
        // Create handler
        Action createAction =
                ActionBuilder.action_create_form(selector, type(), environment, formFactory, new OmeaObjectSetup() {
                    // Runs while a new role is set up; it links the role to the user selected at
                    // that moment.
                    public void performAction(OmeaObject object) throws OmeaException {
                        object.setReference("user", (OmeaObjectId) userSelector.getSelectedItem());
                    }
                }, actionLocale());

        // Ties the create action to the user selector's selection, which is what performAction
        // above depends on.
        ActionBuilder.enableWhenItemSelected( userSelector, createAction );
        // Install menu to the pane
        top.add( Swing.staticToolbar(new Object[]{ createAction, deleteAction }), "West" );

        // The toolbar with create and delete was added to the header before returning.
        return selector;
    }

    /*==================================================================================
     *  Forms
     *================================================================================*/

    public Form createForm( boolean edition ) {
        // Only creation is supported; the form factory calls this method by name through
        // reflection with FALSE, so renaming it breaks the create action.
        assert !edition;
        StandardForm form = new StandardForm( new FlowFormLayout() );
        // The role name field offers the choices in DesignerRoles.ALL.
        form.addStringField( "systemId", lang("name"),
            DataModels.createListModel(DesignerRoles.ALL), null, 2 );
        // The name must be present and at most 20 characters long.
        form.addFieldValidator( "systemId", FieldValidators.notNull() );
        form.addFieldValidator( "systemId", FieldValidators.maxChars(20) );
        return form;
    }

    /*==================================================================================
     *  Selection pane
     *================================================================================*/

    /*
     *  The selection pane consists of a list showing the roles of the user
     *  selected in the user selector and a toolbar for creating and deleting roles.
     */

    /**
     * Creates selection pane.
     */
    public Selector createSelectionPane( Selector userSelector ) {
        // Create selector
        return createFilteredListSelector(userSelector);
    }

    /*==================================================================================
     *  Action locale
     *================================================================================*/

    private ActionLocale actionLocale = null;

    /**
     * Created on first use and reused by both actions of the pane.
     */
    private ActionLocale actionLocale() {
        if( actionLocale == null ) actionLocale = new DefaultActionLocale(type());
        return actionLocale;
    }
}
