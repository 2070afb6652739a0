/*
 * Puts ten editor settings from different child nodes of /gui/editor in one form. Each key is
 * written as "child/name". The kind of each field is chosen from the type of the value the
 * preference holds when the form is built. Every time the frame is shown, canShowFrame copies the
 * current values in, and performAction writes the fields back. The field id is the full key, so
 * one string finds both the field and its preference.
 */
package solvitix.editor;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.StandardFormFrame;

import torn.gui.GUIUtils;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.prefs.Preferences;
import torn.util.NumberRange;

/** The editor's preferences (font, tabs, indentation, line numbers and wrap, tool tips, sticky notes, search) in a form. */
public class CustomizeEditorDialog extends StandardFormFrame {

    private static final Preferences editorPreferences = Preferences.getGlobalInstance().node("/gui/editor");
    /**
     * The text before the first slash names a child of /gui/editor and the rest names the key:
     * "behavior/tab-size" is the key tab-size of the node behavior. Every entry needs a slash, or
     * node fails at substring(0, -1).
     */
    private static final String[] KEYS = {
        "text-appeareance/font-name", "text-appeareance/font-size", "behavior/tab-size", "behavior/auto-indent",
        "misc/line-numbering", "misc/line-wrap", "features/tool-tips", "features/sticky-notes-visible",
        "search/case-sensitive", "search/whole-words"
    };

    public CustomizeEditorDialog(ObjectContentEditor contentEditor, Session session) {
        super(Language.getText("editor.customize.title"), OK_BUTTON | CLOSE_BUTTON | CANCEL_ON_ESCAPE);
        setupFrame();
        pack();
        // The parent is taken from the editor before centring.
        setParentFrameFromComponent(contentEditor);
        GUIUtils.centerOnScreen(this);
    }

    private static Preferences node(String key) {
        return editorPreferences.node(key.substring(0, key.indexOf('/')));
    }

    private static String name(String key) {
        return key.substring(key.indexOf('/') + 1);
    }

    protected Form createForm() {
        StandardForm form = new StandardForm();
        for (String key : KEYS) {
            Object value = node(key).get(name(key));
            // Only the key name is used in the label, so "behavior/tab-size" is labelled by
            // editor.customize.tab-size.
            String label = Language.getText("editor.customize." + name(key));
            if (value instanceof Boolean)
                form.addYesNoField(key, label);
            else if (value instanceof Integer)
                form.addNumericField(key, label, Integer.class, new NumberRange(1, 72), 0);
            else
                form.addStringField(key, label);
        }
        return form;
    }

    /** Shows the values the preferences have now. */
    protected boolean canShowFrame() {
        for (String key : KEYS)
            getForm().setField(key, node(key).get(name(key)));
        return true;
    }

    protected boolean performAction() {
        // The values go into the same child nodes they were read from, so any listener following
        // those keys sees the change.
        for (String key : KEYS)
            node(key).put(name(key), getForm().getField(key));
        return true;
    }
}
