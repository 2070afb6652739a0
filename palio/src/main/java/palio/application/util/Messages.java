package palio.application.util;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;

/**
 * Message and question dialogs of the application. A null parent means the active window while it
 * shows (or else the topmost application frame).
 */
public class Messages {

	/**
	 * An explicit parent wins; otherwise the active window if still showing, or else
	 * getArbitraryParentFrame, which may be null.
	 */
	private static Component parent(Component parent) {
		if (parent != null)
			return parent;
		Component active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		return active != null && active.isShowing() ? active : Utils.getArbitraryParentFrame();
	}

	private static String title(String key) {
		return CommonsLanguage.getText(key);
	}

	public static void showErrorMessage(Throwable error) {
		showErrorMessage((String) null, error);
	}

	/** Shows the message (a text, or a key of the common texts; may be null) and the error's description. */
	public static void showErrorMessage(String messageOrKey, Throwable error) {
		// A text that is not a key comes back unchanged, so both plain texts and keys work.
		String message = messageOrKey == null ? null : CommonsLanguage.getText(messageOrKey);
		String description = ErrorTranslator.getErrorMessage(error);
		// With no message only the error's description shows; otherwise the message comes first,
		// on its own line.
		showErrorMessage(message == null ? description : message + "\n" + description);
	}

	public static void showErrorMessage(String message) {
		// Always placed over the active window or the fallback frame; no parent can be passed.
		JOptionPane.showMessageDialog(parent(null), message, title("messages.error"), JOptionPane.ERROR_MESSAGE);
	}

	public static void showInfoMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent(parent), message, title("messages.info"), JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showWarningMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent(parent), message, title("messages.warning"), JOptionPane.WARNING_MESSAGE);
	}

	/** Asks a question with the JOptionPane option <code>type</code>; returns the JOptionPane answer. */
	public static int showOptionDialog(Component parent, String message, String title, int type) {
		// Returns JOptionPane.CLOSED_OPTION when the dialog is closed without an answer.
		return JOptionPane.showConfirmDialog(parent(parent), message, title, type);
	}

	/** Asks for one of <code>values</code> (free text when null); null when cancelled. */
	public static Object showInputDialog(Component parent, String message, String title, Object[] values,
			Object value) {
		// A null icon gives the default one; null values ask for free text.
		return JOptionPane.showInputDialog(parent(parent), message, title, JOptionPane.QUESTION_MESSAGE, null,
			values, value);
	}

	/** Asks a yes/no question; true for yes. */
	public static boolean confirm(Component parent, String message) {
		// Closing the dialog counts as no.
		return JOptionPane.showConfirmDialog(parent(parent), message, title("messages.question"),
			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/** Shows the error of each failed loading of the model while the component is showing. */
	public static void showTransferErrors(final Component component, ObjectTransferModel transfer) {
		ObjectTransferListener listener = new ObjectTransferListener() {
			public void transferStateChanged(ObjectTransferModel model) {
				// Only failures, and only while the component is on screen, so hidden views show
				// no dialogs.
				if (model.getObjectTransferState() != ObjectTransferState.FAILED || !component.isShowing())
					return;
				if (model.getTransferError() != null)
					showErrorMessage(CommonsLanguage.getText("transfer.error"), model.getTransferError());
				else
					showErrorMessage(CommonsLanguage.getText("transfer.error"));
			}
		};
		if (component instanceof JComponent) // the component keeps the model alive
			((JComponent) component).putClientProperty(listener, transfer);
		// The listener is never removed; it stays with the model.
		transfer.addObjectTransferListener(listener);
	}

}
