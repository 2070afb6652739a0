package palio.application.util;

/**
 * A module that can show a given item (e.g. an object id) to the user.
 */
public interface Navigable {

	/**
	 * The kinds of item accepted depend on the module.
	 */
	void showItem(Object item);
}
