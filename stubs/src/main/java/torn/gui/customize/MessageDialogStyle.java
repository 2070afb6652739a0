// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.customize;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * How message and question dialogs are shown. The global instance (plain JOptionPane dialogs
 * until an application sets its own) is the one to use.
 */
public abstract class MessageDialogStyle {

    private static MessageDialogStyle globalInstance = new MessageDialogStyle() {

        public void showErrorMessage(Component parent, String message) {
            JOptionPane.showMessageDialog(parent, message, null, JOptionPane.ERROR_MESSAGE);
        }

        public void showInfoMessage(Component parent, String message) {
            JOptionPane.showMessageDialog(parent, message, null, JOptionPane.INFORMATION_MESSAGE);
        }

        public void showWarningMessage(Component parent, String message) {
            JOptionPane.showMessageDialog(parent, message, null, JOptionPane.WARNING_MESSAGE);
        }

        public int showConfirmDialog(Component parent, String message, String title, int type) {
            return JOptionPane.showConfirmDialog(parent, message, title, type);
        }

        public Object showInputDialog(Component parent, String message, String title, Object[] values,
                                      Object value) {
            return JOptionPane.showInputDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE, null,
                values, value);
        }
    };

    public static MessageDialogStyle getGlobalInstance() {
        return globalInstance;
    }

    public static void setGlobalInstance(MessageDialogStyle style) {
        globalInstance = style;
    }

    public abstract void showErrorMessage(Component parent, String message);

    public abstract void showInfoMessage(Component parent, String message);

    public abstract void showWarningMessage(Component parent, String message);

    /** Asks a question; <code>type</code> and the result are JOptionPane option types and values. */
    public abstract int showConfirmDialog(Component parent, String message, String title, int type);

    /** Asks for a value, one of <code>values</code> (or free text when null); null when cancelled. */
    public abstract Object showInputDialog(Component parent, String message, String title, Object[] values,
                                           Object value);
}
