package palio.application.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.gui.GUIUtils;
import torn.gui.form.Form;
import torn.util.ValidationException;

/**
 * A frame showing a form with a button bar. The <code>options</code> of the constructor are a sum of
 * {@link #OK_BUTTON}, {@link #CLOSE_BUTTON}, {@link #OK_ON_ENTER} and {@link #CANCEL_ON_ESCAPE}.
 * OK validates the form and calls {@link #performAction()}; the frame closes when it succeeds.
 * The frame is shown only when {@link #canShowFrame()} allows it (subclasses fill the form there).
 */
public abstract class StandardFormFrame extends CommonFrame {

	/**
	 * Bits of the options mask, added together: OK_BUTTON + CLOSE_BUTTON + CANCEL_ON_ESCAPE = 67.
	 */
	public static final int OK_BUTTON = 1;
	public static final int CLOSE_BUTTON = 2;
	public static final int OK_ON_ENTER = 8;
	public static final int CANCEL_ON_ESCAPE = 64;

	private final int options;
	private Form form;

	public StandardFormFrame(String title, int options) {
		super(title);
		this.options = options;
	}

	protected abstract Form createForm();

	/** Does what the form asks for; returns whether the frame may close. */
	protected abstract boolean performAction();

	protected boolean canShowFrame() {
		return true;
	}

	public Form getForm() {
		// The form is created once, on first use, and not by this class's constructor. So
		// createForm may rely on fields set by a subclass's constructor.
		if (form == null)
			form = createForm();
		return form;
	}

	/** Lays the form and the buttons out in the frame. */
	protected void setupFrame() {
		ArrayList<Object> buttons = new ArrayList<Object>();
		if ((options & OK_BUTTON) != 0)
			buttons.add(createOkButton());
		if ((options & CLOSE_BUTTON) != 0)
			buttons.add(createCloseButton());
		JPanel pane = new JPanel(new BorderLayout(0, 6));
		pane.setBorder(Borders.empty6Pixels);
		pane.add(getForm().getPane(), BorderLayout.CENTER);
		pane.add(GUIUtils.createButtonBar(SwingConstants.RIGHT, 6, true, null, buttons.toArray()), BorderLayout.SOUTH);
		setContentPane(pane);
		if ((options & OK_ON_ENTER) != 0)
			Utils.okOnEnterStroke(this);
		if ((options & CANCEL_ON_ESCAPE) != 0)
			Utils.cancelOnEscapeStroke(this);
	}

	public void ok() {
		try {
			getForm().validateContents();
		} catch (ValidationException ex) {
			Messages.showWarningMessage(getForm().getPane(), ex.getMessage());
			// An invalid form keeps the frame open, and performAction is not called.
			return;
		}
		if (performAction())
			close();
	}

	@SuppressWarnings("deprecation")
	public void show() {
		// When canShowFrame refuses, the frame stays hidden and nothing else is done.
		if (canShowFrame())
			super.show();
	}
}
