/*
 * A module showing the instance's patches in a list split with the change history of one element.
 * The history set model is created once in the constructor and shared with the selector of the
 * content pane. showElementHistory filters that set, which changes what the pane shows.
 */
package solvitix.modules.projects;

import java.awt.Container;

import javax.swing.JMenuBar;

import solvitix.gui.GenericComponents;
import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.Selector;

/**
 * The processes (patches) of the instance and the history of the changes of an element.
 */
public class ProjectManager extends Module {

    private final SimpleSetModel history;

    public ProjectManager(Session session) {
        super(session, "PROJECT_MANAGER", Language.getText("project.module-title"));
        // Created here rather than in createContentPane, so showElementHistory works on the same
        // set whether or not the pane exists yet.
        history = session.palio().history().createElementHistory();
    }

    public Container createContentPane() {
        Selector patches = GenericComponents.createDefaultListSelector(session.palio(), session.palio().all(Patches.TYPE), false);
        return Swing.splitVertical(patches.getPane(), session.palio().history().createElementHistorySelector(history).getPane());
    }

    public JMenuBar createMenuBar() {
        return CommonActions.createMenuBar(session);
    }

    /** Shows the changes of the element. */
    public void showElementHistory(OmeaObjectId element) {
        session.palio().history().showElement(history, element);
    }
}
