/*
 * Assembles the tasks module window from a group list, a task table filtered by that group, and an
 * editor for the selected task. The task selector subscribes to the group selector when it is
 * built, so the constructor creates both panes before any content pane exists.
 */
package solvitix.modules.tasks;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JMenuBar;

import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class TasksManager extends Module {

    private final Selector groupSelector;
    private final Selector taskSelector;

    /**
     * The group pane comes first because the task pane takes it as the source of its filter; the
     * preferred sizes set the starting sizes of the two panes.
     */
    public TasksManager(Session session) {
        super(session, "TASKS_MANAGER", Language.getText("tasks.module-title"));
        groupSelector = session.palio().taskGroups().createSelectionPane(false);
        taskSelector = session.palio().tasks().createSelectionPane(groupSelector);
        groupSelector.getPane().setPreferredSize(new Dimension(200, 200));
        taskSelector.getPane().setPreferredSize(new Dimension(200, 400));
    }

    @Override
    public Container createContentPane() {
        // Each call builds a new editor connected to the same task selector.
        return Swing.splitHorizontal(
                Swing.splitVertical(
                        groupSelector.getPane(),
                        taskSelector.getPane()
                ),
                session.palio().tasks().createEditor(taskSelector).getPane()
        );
    }

    @Override
    public JMenuBar createMenuBar() {
        return CommonActions.createMenuBar(session);
    }

    @Override
    public void requestFocus() {
        taskSelector.getControl().requestFocus();
    }

    /**
     * Only object ids are selected and other values are ignored; a vetoed change leaves the
     * current selection in place.
     */
    public void showItem(Object item) {
        if (item instanceof OmeaObjectId) {
            try {
                taskSelector.setSelectedItem(item);
            } catch (VetoException e) {
                // selection change was vetoed; keep the current selection
            }
        }
    }

}
