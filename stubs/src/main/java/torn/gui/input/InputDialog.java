// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.input;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import torn.gui.GUIUtils;

/** A modal dialog asking the user for one value. */
public class InputDialog {

    /**
     * Shows <code>message</code> and the element's control in a modal dialog over the window of
     * <code>parent</code>; returns the element's value when the user confirms, null when he cancels.
     */
    public static Object getUserInput(Component parent, String message, final InputElement element) {
        Window owner = parent == null ? null
            : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog = new JDialog(owner, message, JDialog.DEFAULT_MODALITY_TYPE);
        final boolean[] confirmed = { false };
        JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirmed[0] = true;
                dialog.dispose();
            }
        });
        ActionListener close = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };
        cancel.addActionListener(close);
        JPanel buttons = new JPanel(new GridLayout(1, 2, 6, 0));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        south.add(buttons);
        JPanel pane = new JPanel(new BorderLayout(0, 6));
        pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pane.add(new JLabel(message), BorderLayout.NORTH);
        pane.add(element.getComponent(), BorderLayout.CENTER);
        pane.add(south, BorderLayout.SOUTH);
        pane.registerKeyboardAction(close, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setContentPane(pane);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                element.focus();
            }
        });
        dialog.pack();
        GUIUtils.centerOn(dialog, owner);
        dialog.setVisible(true);
        return confirmed[0] ? element.getValue() : null;
    }
}
