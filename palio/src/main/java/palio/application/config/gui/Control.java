package palio.application.config.gui;

import java.awt.Component;

import javax.swing.event.ChangeListener;

/**
 * A control editing one value: its component, its value, and listeners told when the user changes it.
 */
public interface Control {

	Component getPane();

	Object getValue();

	void setValue(Object value);

	/**
	 * The listener is called whenever the value changes.
	 */
	void addChangeListener(ChangeListener listener);
}
