/*
 * Combines two key editors in one pane, the font editor above and the syntax editor below. Every
 * field of the syntax editor gets a validator that accepts only values Color.decode can read.
 * load, validate and store each pass through to both editors, and the syntax editor always works
 * on the "syntax" child of the node it is given.
 */
package solvitix.customize;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;

import solvitix.util.Language;

import torn.gui.form.FieldValidationException;
import torn.gui.form.FieldValidator;
import torn.gui.form.FormField;
import torn.prefs.Preferences;
import torn.prefs.gui.PreferencesNodeEditor;
import torn.util.ValidationException;

/**
 * Edits the preferences <code>/gui/editor/text-appeareance</code> (the font of the editors) and
 * <code>/gui/editor/text-appeareance/syntax</code> (the colours of the token kinds, #rrggbb); the
 * colours are not shown when only the font is edited.
 */
public class TextPreferencesEditor implements PreferencesNodeEditor {

    private final KeysPreferencesEditor font = new KeysPreferencesEditor("/gui/editor/text-appeareance");
    private final KeysPreferencesEditor syntax = new KeysPreferencesEditor("/gui/editor/text-appeareance/syntax");
    private final JPanel pane = new JPanel(new BorderLayout());

    public TextPreferencesEditor(boolean fontOnly) {
        // Color.decode accepts forms such as "#ff8000", "0xff8000" or plain decimal. An empty
        // field, or a null one (String.valueOf turns it into "null"), throws NumberFormatException
        // and becomes an error that names the field's label.
        FieldValidator colour = new FieldValidator() {
            public void validate(FormField field) throws FieldValidationException {
                try {
                    Color.decode(String.valueOf(field.getContents()));
                } catch (NumberFormatException ex) {
                    throw new FieldValidationException(Language.getText("prefs.syntax.bad-colour", field.getLabel()));
                }
            }
        };
        // There is one field id per key of the syntax node, so every colour key is checked.
        for (Object key : syntax.form.getFieldIds())
            syntax.form.addFieldValidator((String) key, colour);
        pane.add(font.getPane(), BorderLayout.NORTH);
        // With fontOnly set, the syntax editor is still loaded, validated and stored; it is only
        // left out of the pane.
        if (!fontOnly)
            pane.add(syntax.getPane(), BorderLayout.CENTER);
    }

    public Component getPane() {
        return pane;
    }

    public void load(Preferences node) {
        font.load(node);
        // The node passed in must be the text-appeareance node, since the colours are read from
        // its "syntax" child.
        syntax.load(node.node("syntax"));
    }

    public void validate() throws ValidationException {
        font.validate();
        syntax.validate();
    }

    public void store(Preferences node) {
        font.store(node);
        syntax.store(node.node("syntax"));
    }
}
