/*
 * Builds a table of designer-history entries for one element, together with the set model behind
 * it. createElementHistory gives a set that starts empty, a query of no objects.
 * createElementHistorySelector shows such a set with columns for date, operation, user login,
 * patch name and element pool. showElement filters the set to the entries whose objectID matches
 * the element id's text. Because the selector reads the set it is given, a later showElement on
 * that set changes what the table shows.
 */
package solvitix.modules.projects;

import solvitix.gui.GenericComponents;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.CommonsLanguage;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;

/**
 * The history of the designers' changes (pool "designer-history"): who changed an element, when,
 * how and in which process.
 */
public class DesignerHistory {

    public static final String TYPE = "designer-history";

    private final Session session;

    public DesignerHistory(Session session) {
        this.session = session;
    }

    /**
     * A table of the changes of one element; {@link #showElement} chooses the element.
     */
    public TableSelector createElementHistorySelector(SimpleSetModel items) {
        PalioEnvironment env = session.palio();
        OmeaPool pool = env.pool(TYPE);
        OmeaContentModel content = new OmeaContentModel(items, env.context());
        content.add("date", OmeaFunctions.attribute(pool, "operationDate"));
        content.add("operation", OmeaFunctions.attribute(pool, "operationType"));
        // The user and patch columns follow a reference from the history entry to another object
        // and read its login or its name.
        content.add("user", OmeaFunctions.attribute("login", OmeaFunctions.reference("user", OmeaFunctions.self(pool))));
        content.add("patch", OmeaFunctions.attribute("name", OmeaFunctions.reference("patch", OmeaFunctions.self(pool))));
        // The element column shows the entry's objectPool attribute under the generic "name"
        // header.
        content.add("element", OmeaFunctions.attribute(pool, "objectPool"));
        ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
            new ColumnsConfiguration.Column("date", Language.getText("history.operation-date")),
            new ColumnsConfiguration.Column("operation", Language.getText("history.operation-type")),
            new ColumnsConfiguration.Column("user", Language.getText("history.user")),
            new ColumnsConfiguration.Column("patch", Language.getText("history.patch")),
            new ColumnsConfiguration.Column("element", CommonsLanguage.getText("generics.name"))
        });
        return GenericComponents.createTableSelector(env, items, content, columns,
            OmeaFunctions.attribute(pool, "operationDate"), false, false);
    }

    /** An empty set of changes, for {@link #showElement}. */
    public SimpleSetModel createElementHistory() {
        // Starts with no elements, so the table stays empty until showElement sets a filter.
        return new SimpleSetModel(session.palio().context(), Queries.none(session.palio().pool(TYPE)));
    }

    /** Makes the set hold the changes of the element. */
    public void showElement(SimpleSetModel items, OmeaObjectId element) {
        // Matches the objectID attribute against the element id's string form with a like
        // comparison.
        items.setFilter(Queries.isLike(OmeaFunctions.attribute(session.palio().pool(TYPE), "objectID"),
            element.toString(), true));
    }
}
