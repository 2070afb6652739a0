// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Listens to the document of a text component, following the component when it gets another document.
 * Subclasses implement insertUpdate and removeUpdate.
 */
public abstract class TextComponentDocumentHandler implements DocumentListener, PropertyChangeListener {

    public void install(JTextComponent component) {
        component.addPropertyChangeListener("document", this);
        component.getDocument().addDocumentListener(this);
    }

    public void uninstall(JTextComponent component) {
        component.removePropertyChangeListener("document", this);
        component.getDocument().removeDocumentListener(this);
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getOldValue() != null)
            ((Document) e.getOldValue()).removeDocumentListener(this);
        if (e.getNewValue() != null)
            ((Document) e.getNewValue()).addDocumentListener(this);
    }

    public void changedUpdate(DocumentEvent e) {
    }
}
