package palio.application.util;

import torn.gui.form.Form;
import torn.omea.framework.errors.OmeaException;

/**
 * Prepares a form before it is shown (e.g. fills fields of a new object).
 */
public interface FormSetup {

	/**
	 * A thrown error is shown, and the form is not opened.
	 */
	void setupForm(Form form) throws OmeaException;
}
