package solvitix.types;

import javax.swing.JScrollPane;

import solvitix.gui.MenuFactory;
import solvitix.util.Language;

import palio.application.gui.CommonList;
import palio.application.gui.ObjectTransferBorder;
import palio.application.util.ActionBuilder;
import palio.application.util.Messages;

import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;

/**
 * The versions of a versioner environment: a version is shown by its name and creation date.
 */
public class Versions {

    public static final String TYPE = "versions";

    private final VersionerEnvironment environment;

    public Versions( VersionerEnvironment environment ) {
        this.environment = environment;
    }

    private ObjectContentModel createContent( OmeaObjectSetModel items ) {
        OmeaPool pool = environment.pool(TYPE);
        OmeaContentModel content = new OmeaContentModel( items, environment.context() );
        content.add( "title", OmeaFunctions.attribute(pool, "name") );
        content.add( "info", OmeaFunctions.attribute(pool, "create-date") );
        content.add( "hint", OmeaFunctions.attribute(pool, "description") );
        return content;
    }

    /**
     * Creates the list of the versions, by name, with a refresh action.
     */
    public Selector createSelectionPane( boolean autoSelectionEnabled ) {
        OmeaObjectSetModel items = environment.all(TYPE);
        ObjectContentModel content = createContent(items);
        SetBasedListModel list = new SetBasedListModel( items, content.extractSlot("title"),
            Comparators.default_ascending );
        CommonList jList = new CommonList( SwingModels.createList(list, content) );
        jList.setCellRenderer( SwingModels.createListRenderer(new ObjectContentModel[]{ content }) );
        ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels( list, content );
        ListSelector selector = new ListSelector( jList, new ObjectTransferBorder(new JScrollPane(jList), allTransfers),
            list, items );
        Messages.showTransferErrors( selector.getPane(), allTransfers );
        selector.setAutoSelectionEnabled( autoSelectionEnabled );
        return MenuFactory.appendSmallTopMenu( selector, Language.getText("versions.title"), null,
            new Object[]{ ActionBuilder.defaultRefreshAction(items) } );
    }
}
