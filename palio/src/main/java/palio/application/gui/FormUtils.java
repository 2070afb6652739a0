package palio.application.gui;

import torn.gui.form.FieldValidators;
import torn.gui.form.StandardForm;

/**
 * Adds fields with their usual validators to forms.
 */
public class FormUtils {

	/** A one-line text field of at most <code>maxChars</code> characters, not empty when required. */
	public static void addStringField(StandardForm form, String id, String label, boolean required, int maxChars) {
		form.addStringField(id, label, 0);
		addValidators(form, id, required, maxChars);
	}

	/** A text area of at most <code>maxChars</code> characters, not empty when required. */
	public static void addTextAreaField(StandardForm form, String id, String label, boolean required, int maxChars) {
		form.addTextAreaField(id, label, 4, 0);
		addValidators(form, id, required, maxChars);
	}

	/**
	 * The length limit applies to every field; the not-empty check is added first, and only for
	 * required fields.
	 */
	private static void addValidators(StandardForm form, String id, boolean required, int maxChars) {
		if (required)
			form.addFieldValidator(id, FieldValidators.notNull());
		form.addFieldValidator(id, FieldValidators.maxChars(maxChars));
	}
}
