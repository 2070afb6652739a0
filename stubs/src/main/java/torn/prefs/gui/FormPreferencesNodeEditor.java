// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.prefs.gui;

import java.awt.Component;

import torn.gui.form.Form;
import torn.prefs.NodeDescription;
import torn.prefs.Preferences;
import torn.util.ValidationException;

/** Edits the keys of a node in a form that has a field of the same id for each key. */
public class FormPreferencesNodeEditor implements PreferencesNodeEditor {

    private final NodeDescription node;
    private final Form form;

    public FormPreferencesNodeEditor(NodeDescription node, Form form) {
        this.node = node;
        this.form = form;
    }

    public Component getPane() {
        return form.getPane();
    }

    public void load(Preferences values) {
        for (NodeDescription.Key key : node.getKeys())
            form.setField(key.getName(), values.get(key.getName()));
    }

    public void validate() throws ValidationException {
        form.validateContents();
    }

    public void store(Preferences values) {
        for (NodeDescription.Key key : node.getKeys())
            values.put(key.getName(), form.getField(key.getName()));
    }
}
