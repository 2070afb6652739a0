package palio.application.util;

/**
 * Something that can be put in a menu: it creates its menu element (a JMenu or a JMenuItem).
 */
public interface MenuCapable {

	/**
	 * Called by Utils.lookupActions each time an action list is resolved.
	 */
	Object createMenuElement();
}
