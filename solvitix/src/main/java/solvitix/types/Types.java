package solvitix.types;

import solvitix.gui.editor.DefaultPairEditor;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.selectors.Selector;

/**
 * The type "types": the tree of types the objects, pages and media belong to.
 */
public class Types {

    public static final String TYPE = "types";

    private final Session session;

    private ObjectContentModel contentForTree = null;
    private ObjectContentModel contentForList = null;

    public Types( Session session ) {
        this.session = session;
    }

    /**
     * Returns content for the types in a tree (a type is shown by its name).
     */
    public ObjectContentModel getContentForTree() {
        // true is passed for the tree, false for the list. Each model is cached separately on
        // first use.
        if( contentForTree == null )
            contentForTree = session.palio().createDefaultContent( session.palio().all(TYPE), true );
        return contentForTree;
    }

    /**
     * Returns content for the types in a list (a type is shown by its path).
     */
    public ObjectContentModel getContentForList() {
        if( contentForList == null )
            contentForList = session.palio().createDefaultContent( session.palio().all(TYPE), false );
        return contentForList;
    }

    /**
     * Returns a selector of the types the designer user selected in the user selector may edit
     * (pool "designer-users-types"), with actions adding and removing them.
     */
    public Selector createSelector( Selector userSelector ) {
        // Pairs in "designer-users-types" link a "type" to a "user". The title text uses the key
        // "types.title".
        return new DefaultPairEditor( Language.getText(TYPE + ".title"), session.palio(), "designer-users-types",
            "type", "user", userSelector ).getSelector();
    }
}
