package palio.application.util;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaException;

/**
 * Prepares a new object before the data of its form are put in it (e.g. sets its parent reference).
 */
public interface OmeaObjectSetup {

	/**
	 * Runs before the form data are put in, so form fields override it; a thrown error cancels the
	 * creation.
	 */
	void performAction(OmeaObject object) throws OmeaException;
}
