/*
 * Adapts a Swing text field to the Control interface: its value is the field's text, and its
 * change events come from edits of the field's document.
 */
package palio.application.config.gui;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Controls made of standard Swing components.
 */
public class StandardControls {

	/** The text field as a control of its text; its pane is the field itself. */
	public static Control asControl(final JTextField field) {
		return new Control() {
			public Component getPane() {
				return field;
			}

			public Object getValue() {
				return field.getText();
			}

			public void setValue(Object value) {
				// A null value clears the field, so getValue then returns an empty string, not
				// null.
				field.setText(value == null ? "" : value.toString());
			}

			// setText is itself a document edit, so setValue also notifies the listeners added
			// here.
			public void addChangeListener(final ChangeListener listener) {
				field.getDocument().addDocumentListener(new DocumentListener() {
					public void insertUpdate(DocumentEvent e) {
						listener.stateChanged(new ChangeEvent(field));
					}

					public void removeUpdate(DocumentEvent e) {
						listener.stateChanged(new ChangeEvent(field));
					}

					// Attribute changes leave the text as it is, so they fire nothing.
					public void changedUpdate(DocumentEvent e) {
					}
				});
			}
		};
	}
}
