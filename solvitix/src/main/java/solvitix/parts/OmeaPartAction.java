/*
 * Supplies the chooser for pool-based parts: a list selector of all objects of the given pool,
 * built when InsertPartAction first shows its frame, where a double click inserts the selection.
 * getChosen and choose use that selector, so createChooser must run before either of them.
 */
package solvitix.parts;

import java.awt.Component;

import solvitix.gui.GenericComponents;
import solvitix.project.Session;
import solvitix.util.Utils;

import torn.omea.gui.selectors.ListSelector;

/** Inserts a reference to an object of a pool, chosen in the list of all of them. */
abstract class OmeaPartAction extends InsertPartAction {

    private final String pool;
    private ListSelector selector;

    OmeaPartAction(Session session, TextInsertable target, String pool, String nameKey, String icon) {
        super(session, target, nameKey, icon);
        this.pool = pool;
    }

    Component createChooser() {
        selector = GenericComponents.createDefaultListSelector(session.palio(), session.palio().all(pool), false);
        Utils.onDoubleClick(selector.getControl(), inserter());
        return selector.getPane();
    }

    Object getChosen() {
        return selector.getSelectedItem();
    }

    void choose(Object item) {
        selector.setSelectedItem(item);
    }
}
