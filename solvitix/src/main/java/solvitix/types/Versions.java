/*
 * Builds the split pane of versions and their files for a VersionerEnvironment: the upper list
 * shows the objects of the "versions" pool, and the lower list shows the files whose "version"
 * reference is the version selected above. The file list starts on an empty query, and a selection
 * listener swaps its filter, which is the only link between the two lists. Actions run through
 * call, which passes the selected item's key to the Session. Whether create and drop are offered
 * depends on the environment's isSource flag.
 */
package solvitix.types;

import javax.swing.Action;
import javax.swing.JScrollPane;

import solvitix.gui.MenuFactory;
import solvitix.portal.UploadAndExecutePortalFileAction;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.CommonList;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunction;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;
import torn.util.Function;

/**
 * The versions of a versioner environment: a version is shown by its name and creation date, and
 * below it the files made of the selected version. Local versions are created, a file is made of one,
 * files are executed (imported into the instance) and dropped; a source version's files are executed.
 */
public class Versions {

    public static final String TYPE = "versions";

    private final VersionerEnvironment environment;

    public Versions( VersionerEnvironment environment ) {
        this.environment = environment;
    }

    /**
     * Shared by both lists: the content slots "title" and "info", and "hint" only when one is
     * given, render each row, and rows are ordered by the title slot with
     * Comparators.default_ascending. For example, the file list's title is its create-date, so
     * files are ordered by date.
     */
    private ListSelector createList( OmeaObjectSetModel items, OmeaFunction title, OmeaFunction info, OmeaFunction hint ) {
        OmeaContentModel content = new OmeaContentModel( items, environment.context() );
        content.add( "title", title );
        content.add( "info", info );
        if( hint != null ) content.add( "hint", hint );
        SetBasedListModel list = new SetBasedListModel( items, content.extractSlot("title"),
            Comparators.default_ascending );
        CommonList jList = new CommonList( SwingModels.createList(list, content) );
        jList.setCellRenderer( SwingModels.createListRenderer(new ObjectContentModel[]{ content }) );
        // The list's and the content's transfer models are merged so the border around the scroll
        // pane serves both, and any transfer error is shown on the selector's pane.
        ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels( list, content );
        ListSelector selector = new ListSelector( jList, new ObjectTransferBorder(new JScrollPane(jList), allTransfers),
            list, items );
        Messages.showTransferErrors( selector.getPane(), allTransfers );
        return selector;
    }

    /**
     * Creates the list of the versions, by name, with a refresh action, over the list of the files of
     * the selected version. The selector's items are the versions.
     */
    public Selector createSelectionPane( boolean autoSelectionEnabled ) {
        OmeaObjectSetModel items = environment.all(TYPE);
        // filePool is final because the anonymous selection listener below captures it to build
        // its filter.
        final OmeaPool pool = environment.pool(TYPE), filePool = environment.pool("files");
        ListSelector versions = createList( items, OmeaFunctions.attribute(pool, "name"),
            OmeaFunctions.attribute(pool, "create-date"), OmeaFunctions.attribute(pool, "description") );
        versions.setAutoSelectionEnabled( autoSelectionEnabled );
        // The file set starts on Queries.none, so no files show until a version is selected.
        final SimpleSetModel fileItems = new SimpleSetModel( environment.context(), Queries.none(filePool) );
        // Files are titled by their create-date; their info is the name reached through the file's
        // "diff-version" path, and they have no hint.
        ListSelector files = createList( fileItems, OmeaFunctions.attribute(filePool, "create-date"),
            OmeaFunctions.attribute("name", OmeaFunctions.path(filePool, "diff-version")), null );
        versions.addObjectSelectionListener( new SelectedObjectListener() {
            // Any selection that is not an OmeaObjectId, such as null when nothing is selected,
            // resets the filter to none; otherwise the files shown are those whose "version"
            // reference equals the selected id. The cast requires the "files" pool to be a
            // SimplePool.
            public void selectedObjectChanged( Object previous, Object next ) {
                fileItems.setFilter( next instanceof OmeaObjectId
                    ? Queries.refAccess((SimplePool) filePool, "version", (OmeaObjectId) next)
                    : Queries.none(filePool) );
            }
        } );

        // The execute action is built once and used in both branches; it works on the selected
        // file.
        Action execute = ActionBuilder.action_generic( Language.getText("versions.execute-file"), "small/gearwheel.gif",
            files, call("execute") );
        Selector versionPane, filePane;
        // A source environment gets only refresh on the versions and execute and refresh on the
        // files, while a local one can also create versions, create a file from the selected
        // version and drop files.
        if( environment.isSource() ) {
            versionPane = MenuFactory.appendSmallTopMenu( versions, Language.getText("versions.title"), null,
                new Object[]{ ActionBuilder.defaultRefreshAction(items) } );
            filePane = MenuFactory.appendSmallTopMenu( files, Language.getText("versions.files"),
                new Object[]{ execute }, new Object[]{ ActionBuilder.defaultRefreshAction(fileItems) } );
        }
        else {
            // The create action builds its form by calling createForm through a MethodInvocation
            // that names it as a string, so that public method must keep its name and empty
            // parameter list.
            versionPane = MenuFactory.appendSmallTopMenu( versions, Language.getText("versions.title"),
                new Object[]{ ActionBuilder.action_create_form(versions, TYPE, environment,
                    Dynamic.factory(new MethodInvocation(this, "createForm")), new DefaultActionLocale(TYPE)) },
                new Object[]{ ActionBuilder.defaultRefreshAction(items) } );
            filePane = MenuFactory.appendSmallTopMenu( files, Language.getText("versions.files"),
                new Object[]{ ActionBuilder.action_generic(Language.getText("versions.create-file"), "small/new.gif",
                    versions, call("create")), execute,
                    ActionBuilder.action_generic(Language.getText("versions.drop-file"), "small/delete.gif",
                    files, call("drop")) },
                new Object[]{ ActionBuilder.defaultRefreshAction(fileItems) } );
        }
        // The version selector is the one returned, so its items stay the versions; only its pane
        // is replaced by a vertical split that holds the version pane and the file pane.
        return ComponentFactory.replaceSelectorPane( versionPane,
            Utils.createVerticalSplit(versionPane.getPane(), filePane.getPane(), 0.6f) );
    }

    /**
     * The fields "name" and "description" are the attributes the version list shows as title and
     * hint.
     */
    public Form createForm() {
        StandardForm form = new StandardForm();
        FormUtils.addStringField( form, "name", CommonsLanguage.getText("generics.name"), true, 100 );
        FormUtils.addStringField( form, "description", CommonsLanguage.getText("generics.description"), false, 1000 );
        return form;
    }

    /** A function doing a versioner operation on the selected version or file (by its key), showing its error. */
    private Function call( final String operation ) {
        return new Function(1) {
            public Object invoke( Object item ) {
                // The item must be a SimplePool.Id with a Long key. "create" is bound to the
                // versions list, so its key is a version's, while "drop" and the execute case are
                // bound to the files list.
                Long key = (Long) ((SimplePool.Id) item).getKey();
                Session session = environment.getSession();
                try {
                    if( operation.equals("create") )
                        session.startVersionFileCreation( key, null, null );
                    else if( operation.equals("drop") ) {
                        // Dropping happens only after the user confirms; declining does nothing.
                        if( Messages.confirm(null, Language.getText("versions.drop-file-confirm")) )
                            session.dropVersionFile( key );
                    }
                    else {
                        // A null from chooseOptions ends the action with nothing run; otherwise a
                        // source environment uses executeSourceVersionFile and a local one
                        // executeVersionFile.
                        String[] options = UploadAndExecutePortalFileAction.chooseOptions( null );
                        if( options != null && environment.isSource() )
                            session.executeSourceVersionFile( key, options );
                        else if( options != null )
                            session.executeVersionFile( key, options );
                    }
                }
                catch( OmeaException e ) {
                    // An OmeaException is shown to the user instead of thrown, and the function
                    // then returns null like every other path.
                    Messages.showErrorMessage( e );
                }
                return null;
            }
        };
    }
}
