package solvitix.customize;

import solvitix.util.Language;

import torn.gui.form.FieldValidators;
import torn.gui.form.StandardForm;
import torn.prefs.NodeDescription;
import torn.prefs.Preferences;
import torn.prefs.gui.FormPreferencesNodeEditor;

/**
 * Edits the keys of a preferences node in a form: a check box for a yes/no key, a number field
 * (not left empty) for an int key, a text field for the others; each labelled by the text
 * <code>prefs.&lt;node&gt;.&lt;key&gt;</code>.
 */
class KeysPreferencesEditor extends FormPreferencesNodeEditor {

    /**
     * Kept so that users such as TextPreferencesEditor can add validators to its fields.
     */
    final StandardForm form;

    KeysPreferencesEditor(String path) {
        // The form is passed to a second constructor so it can go to super and also be kept in a
        // field.
        this(Preferences.getGlobalInstance().node(path).getMetaData(), new StandardForm());
    }

    private KeysPreferencesEditor(NodeDescription node, StandardForm form) {
        super(node, form);
        this.form = form;
        for (NodeDescription.Key key : node.getKeys()) {
            // Field ids are the key names, so load and store map fields to keys by name.
            String label = Language.getText("prefs." + node.getName() + "." + key.getName());
            if (key.getType().equals("boolean")) {
                form.addYesNoField(key.getName(), label);
            } else if (key.getType().equals("int")) {
                form.addNumericField(key.getName(), label, Integer.class, null, 0);
                // An int field may not be left empty.
                form.addFieldValidator(key.getName(), FieldValidators.notNull());
            } else {
                form.addStringField(key.getName(), label);
            }
        }
    }
}
