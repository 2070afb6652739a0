package solvitix.modules.object;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import solvitix.project.Session;

import palio.application.session.WorkspaceManager;

/** A list of objects (their ids) shown as the active session shows objects (icon and name). */
public class AvailableObjectList extends JList {

    public AvailableObjectList(ListModel model) {
        super(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The renderer comes from the session active at construction and does not follow later
        // session switches. The active session must be a solvitix Session.
        setCellRenderer(((Session) WorkspaceManager.getActiveSession()).palio().listCellRenderer());
    }
}
