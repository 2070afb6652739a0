package palio.application.util;

/**
 * The texts of the actions on the items of one type: create, edit, delete and the delete question.
 */
public interface ActionLocale {

	/** Name of the action (and title of the frame) creating an item. */
	String creation();

	/** Name of the action (and title of the frame) editing an item. */
	String edition();

	/** Name of the action deleting the selected items. */
	String deletion();

	/** Question asked before <code>count</code> selected items are deleted. */
	String deletionConfirm(int count);
}
