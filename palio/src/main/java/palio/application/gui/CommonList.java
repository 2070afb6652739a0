package palio.application.gui;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * The list used by the application's selectors.
 */
public class CommonList extends JList {

	/**
	 * Shows the model's items with the behaviour of JList.
	 */
	public CommonList(ListModel model) {
		super(model);
	}
}
