/*
 * Wraps a content component with a status label beneath it that follows the transfer state of a
 * model. The constructor registers the panel as listener and syncs once, and each state change
 * rewrites and shows or hides the label.
 */
package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import palio.application.util.CommonsLanguage;
import palio.application.util.ErrorTranslator;

import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;

/**
 * Shows a component together with the state of the loading of its data: a note below it while the
 * data are loaded, and the error when the loading failed.
 */
public class ObjectTransferBorder extends JPanel implements ObjectTransferListener {

	private final JLabel status = new JLabel();

	public ObjectTransferBorder(JComponent content, ObjectTransferModel transfer) {
		super(new BorderLayout());
		add(content, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		status.setBorder(Borders.empty2Pixels);
		transfer.addObjectTransferListener(this);
		// The listener only hears later changes, so this call shows the state the model already
		// has.
		transferStateChanged(transfer);
	}

	public void transferStateChanged(ObjectTransferModel model) {
		ObjectTransferState state = model.getObjectTransferState();
		if (state == ObjectTransferState.WAITING) {
			status.setForeground(getForeground());
			status.setText(CommonsLanguage.getText("transfer.waiting"));
			status.setToolTipText(null);
		} else if (state == ObjectTransferState.FAILED) {
			status.setForeground(Color.red);
			status.setText(CommonsLanguage.getText("transfer.error"));
			status.setToolTipText(model.getTransferError() == null ? null
				: ErrorTranslator.getErrorMessage(model.getTransferError()));
		}
		// The label stays shown in any state but READY; a state outside both branches keeps
		// whatever text the label had.
		status.setVisible(state != ObjectTransferState.READY);
		// Showing or hiding the label changes the panel's layout.
		revalidate();
	}
}
