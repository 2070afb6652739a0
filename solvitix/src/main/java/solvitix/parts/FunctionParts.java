/*
 * Lists the function manager's functions in a JList, with a label under it showing the selected
 * function's tool tip text, inside the frame opened by InsertPartAction. A double click or the
 * insert button puts "$", the function's text and "()" at the target. If the functions cannot be
 * read, the error is shown and the list is empty.
 */
package solvitix.parts;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import solvitix.modules.functions.FunctionInfo;
import solvitix.modules.functions.FunctionManager;
import solvitix.project.Session;
import solvitix.util.Utils;

import palio.application.util.Messages;

import torn.omea.framework.errors.OmeaException;

/** Inserts a call of a function of the palio modules: <code>$module.function()</code>. */
public class FunctionParts extends InsertPartAction {

    private JList list;

    public FunctionParts(Session session, TextInsertable target) {
        super(session, target, "objects.insert-function", "small/function.gif");
    }

    Component createChooser() {
        // Empty default so the list can still be built when reading the functions fails.
        Object[] functions = new Object[0];
        try {
            functions = FunctionManager.getFunctionManager(session).getFunctions().values().toArray();
        } catch (OmeaException ex) {
            Messages.showErrorMessage(ex);
        }
        list = new JList(functions);
        // A single space rather than an empty text keeps the label's height while nothing is
        // selected.
        final JLabel signatures = new JLabel(" ");
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                FunctionInfo function = (FunctionInfo) list.getSelectedValue();
                signatures.setText(function != null ? function.toolTipText() : " ");
            }
        });
        Utils.onDoubleClick(list, inserter());
        JPanel pane = new JPanel(new BorderLayout(4, 4));
        pane.add(new JScrollPane(list), BorderLayout.CENTER);
        pane.add(signatures, BorderLayout.SOUTH);
        return pane;
    }

    Object getChosen() {
        return list.getSelectedValue();
    }

    void choose(Object name) {
        // Compares each entry's string form with the name; when several match, the last one stays
        // selected, and when none match, the selection is unchanged.
        for (int i = 0; i < list.getModel().getSize(); i++)
            if (list.getModel().getElementAt(i).toString().equals(name))
                list.setSelectedIndex(i);
        list.ensureIndexIsVisible(list.getSelectedIndex());
    }

    String textFor(Object function) {
        // Relies on the function's toString; one printing "mod.fn" gives "$mod.fn()".
        return "$" + function + "()";
    }

    /** Shows the function (module.function) in the list of functions. */
    public void browseFunction(String name) {
        // Opens the frame or brings it to the front and selects the entry whose text equals the
        // name.
        show(name);
    }
}
