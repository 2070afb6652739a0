/*
 * Keeps a list of the lines returned for a compilation. compile sends the editor's current text,
 * which may be unsaved, to the session and lists each returned line, or a single no-errors line. A
 * click on a row looks for "line N" with an optional ", column M" in it and moves the caret there.
 * Selecting another object in the selector empties the list.
 */
package solvitix.editor;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Element;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Messages;

import torn.editor.context.EditContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.selectors.Selector;

/**
 * Compiles the edited text of the object on the server (palio.compiler) and lists the errors; a click
 * on an error moves the caret to its line and column. Selecting another object clears the list.
 */
public class PalioCompilationsPane extends JPanel {

    private static final Pattern PLACE = Pattern.compile("line (\\d+)(?:, column (\\d+))?");

    private final Session session;
    private final ObjectContentEditor.TextEditor editor;
    private final DefaultListModel errors = new DefaultListModel();

    public PalioCompilationsPane(Session session, Selector objectSelector, EditContext editContext,
                                 ObjectContentEditor.TextEditor editor) {
        super(new BorderLayout());
        this.session = session;
        this.editor = editor;
        final JList list = new JList(errors);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // locationToIndex gives the nearest row even for a click below the last one, and
                // -1 only when the list is empty.
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0)
                    showError(errors.get(index).toString());
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        objectSelector.addObjectSelectionListener((previous, next) -> errors.clear());
    }

    public void compile() {
        // With no edited item nothing is compiled and the previous list stays.
        if (editor.getEditedItem() == null)
            return;
        errors.clear();
        try {
            for (String error : session.getCompilationLog(editor.getText()))
                errors.addElement(error);
            // This row is listed like an error, but a click on it does nothing unless its text
            // contains "line N".
            if (errors.isEmpty())
                errors.addElement(Language.getText("objects.compiler.no-errors"));
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
    }

    /** Moves the caret to the line (and column) the error names. */
    void showError(String error) {
        Matcher place = PLACE.matcher(error);
        if (!place.find())
            return;
        Element root = editor.getTextComponent().getDocument().getDefaultRootElement();
        Element line = root.getElement(Math.min(Integer.parseInt(place.group(1)), root.getElementCount()) - 1);
        // Columns count from 1 here and from 0 in the document. The offset stays within the line,
        // before its newline: for a line at offsets 100 to 110, column 30 gives min(129, 109) =
        // 109.
        int column = place.group(2) != null ? Integer.parseInt(place.group(2)) - 1 : 0;
        editor.moveCaretTo(Math.min(line.getStartOffset() + Math.max(column, 0), line.getEndOffset() - 1));
    }
}
