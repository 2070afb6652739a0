// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.stdframe;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import torn.gui.GUIUtils;

/**
 * A modal dialog asking for a login and a password. The OK button (or Enter) sends an ActionEvent
 * with command {@link #LOGIN} to the action listeners; while they run, the dialog's controls are
 * disabled, and the dialog stays open until a listener calls {@link #accept()} (the login succeeded).
 * Cancel, Escape or closing the window dispose the dialog.
 */
public class LoginDialog extends JDialog {

    public static final String LOGIN = "login";

    private final JTextField login = new JTextField(20);
    private final JPasswordField password = new JPasswordField(20);
    private final JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
    private final JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    public LoginDialog(Frame owner, String title) {
        super(owner, title, true);
        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 6);
        c.anchor = GridBagConstraints.WEST;
        fields.add(new JLabel("Login"), c);
        c.gridy = 1;
        fields.add(new JLabel("Password"), c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        fields.add(login, c);
        c.gridy = 1;
        fields.add(password, c);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel pane = new JPanel(new BorderLayout(0, 10));
        pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pane.add(fields, BorderLayout.CENTER);
        pane.add(buttons, BorderLayout.SOUTH);
        setContentPane(pane);
        getRootPane().setDefaultButton(ok);

        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                attemptLogin();
            }
        });
        ActionListener cancelAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        cancel.addActionListener(cancelAction);
        pane.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                (login.getText().length() == 0 ? login : password).requestFocusInWindow();
            }
        });
        pack();
        setResizable(false);
        GUIUtils.centerOnScreen(this);
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public String getLogin() {
        return login.getText();
    }

    public void setLogin(String value) {
        login.setText(value == null ? "" : value);
    }

    public String getPassword() {
        return new String(password.getPassword());
    }

    public void setPassword(String value) {
        password.setText(value == null ? "" : value);
    }

    /** Closes the dialog: the login succeeded. */
    public void accept() {
        dispose();
    }

    private void attemptLogin() {
        setControlsEnabled(false);
        try {
            ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, LOGIN);
            for (ActionListener listener : new ArrayList<ActionListener>(listeners))
                listener.actionPerformed(event);
        } finally {
            setControlsEnabled(true);
            password.requestFocusInWindow();
        }
    }

    private void setControlsEnabled(boolean enabled) {
        login.setEnabled(enabled);
        password.setEnabled(enabled);
        ok.setEnabled(enabled);
        cancel.setEnabled(enabled);
    }
}
