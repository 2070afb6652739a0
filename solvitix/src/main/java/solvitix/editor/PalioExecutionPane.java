/*
 * Runs the edited object, identified by the Long key of its pool id, in one of two ways. execute
 * waits for the server's result and shows it in a read-only HTML pane. executeBackground only
 * starts the run through the session and shows nothing here. Both do nothing when no item is
 * edited, and both report server errors in a message.
 */
package solvitix.editor;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import solvitix.project.Session;

import palio.application.util.Messages;

import torn.editor.context.EditContext;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;

/**
 * Executes the edited object (as stored) on the server (palio.executor) and shows its output (HTML);
 * executed in background, its end is reported by the session's executor consumer.
 */
public class PalioExecutionPane extends JPanel {

    private final Session session;
    private final ObjectContentEditor.TextEditor editor;
    private final JEditorPane output = new JEditorPane("text/html", "");

    public PalioExecutionPane(Session session, EditContext editContext, ObjectContentEditor.TextEditor editor) {
        super(new BorderLayout());
        this.session = session;
        this.editor = editor;
        output.setEditable(false);
        add(new JScrollPane(output), BorderLayout.CENTER);
    }

    private Long objectId() {
        Object item = editor.getEditedItem();
        // The edited item must be a SimplePool.Id whose key is a Long; any other type fails with a
        // ClassCastException.
        return item == null ? null : (Long) ((SimplePool.Id) item).getKey();
    }

    public void execute() {
        Long id = objectId();
        if (id == null)
            return;
        try {
            // Each result replaces the previous output.
            output.setText(session.getExecutionResult(id));
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
    }

    public void executeBackground() {
        Long id = objectId();
        if (id == null)
            return;
        try {
            session.startExecution(id);
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
    }
}
