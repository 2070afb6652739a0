/*
 * Shows a modal dialog with a task's thread state and its stack trace, one frame per row. The
 * constructor builds, sizes, centres and shows the dialog; because it is modal, that call returns
 * only after the user closes it. A content model turns each frame into a class-and-method title
 * and a file-and-line hint for the list renderer.
 */
package solvitix.modules.tasks;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import solvitix.main.MainFrame;
import solvitix.util.Language;

import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;

import torn.gui.GUIUtils;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.swing.SwingModels;
import torn.util.GenericActionListener;

public class ViewTaskStateDialog extends JDialog {

    /**
     * state must not be null because its text goes straight into the label; a null stack trace
     * just leaves the list empty.
     */
    public ViewTaskStateDialog(Long ID, Thread.State state, StackTraceElement[] stackTrace) {
        super(MainFrame.getInstance(), true);
        setTitle(Language.getText("tasks.view-state.title"));

        JLabel stateLabel = new JLabel(Language.getText("tasks.view-state.info", ID.toString()) + ' ' + state.toString());

        DefaultListModel model = new DefaultListModel();
        if (stackTrace != null)
            for (StackTraceElement element : stackTrace) {
                model.addElement(element);
            }
        JList stackTraceList = new CommonList(model);
        stackTraceList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[]{createContent()}));
        JButton closeButton = new JButton(CommonsLanguage.getText("generics.close"));
        // Closes the dialog through dispose; as the default button it also responds to Enter.
        closeButton.addActionListener(new GenericActionListener(this, "dispose"));
        getRootPane().setDefaultButton(closeButton);

        JPanel closeButtonPane = Swing.borderHorizontal(8, null, null, closeButton);

        // The label sits on top, the scrollable 600 by 400 list in the middle, and the close
        // button in its own row below.
        JPanel pane = Swing.borderVertical(8,
                stateLabel,
                Swing.scrollable(stackTraceList, 600, 400),
                closeButtonPane
        );
        pane.setBorder(Borders.empty8Pixels);
        setContentPane(pane);
        pack();
        GUIUtils.centerOnScreen(this);
        setVisible(true);
    }

    /**
     * Maps each frame to a "class.method" title and an info string; the renderer built from this
     * model decides how the two are shown.
     */
    private static DefaultContentModel<StackTraceElement> createContent() {
        DefaultContentModel<StackTraceElement> content = new DefaultContentModel<StackTraceElement>(
                Spaces.javaClass(StackTraceElement.class));
        content.add("title", new StaticFunction<StackTraceElement, String>(
                Spaces.javaClass(StackTraceElement.class), Spaces.<String>string()) {
            @Override
            public String getResult(StackTraceElement object) {
                return object.getClassName() + '.' + object.getMethodName();
            }
        });
        content.add("info", new StaticFunction<StackTraceElement, String>(
                Spaces.javaClass(StackTraceElement.class), Spaces.<String>string()) {
            @Override
            public String getResult(StackTraceElement object) {
                // With no file name there is no info; a negative line number marks the line as
                // unknown, so only the file is shown, for example Foo.java rather than
                // Foo.java:42.
                if (object.getFileName() == null)
                    return null;
                else if (object.getLineNumber() >= 0)
                    return object.getFileName() + ':' + object.getLineNumber();
                else
                    return object.getFileName();
            }
        });
        return content;
    }

}
