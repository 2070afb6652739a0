/*
 * A panel holding the attribute form of one object, registered with the object edit context as the
 * editor of "PROPERTIES" content. The context pushes content in through setContent and takes it
 * back through getContent as a map of field ids to values. User edits in the form reach the
 * context through fireContentChanged. The form is hidden while no item is edited; startEditing and
 * stopEditing choose or drop the item, and dispose unregisters the editor.
 */
package solvitix.modules.object;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import solvitix.project.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.gui.Borders;
import palio.application.gui.FormUtils;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.editor.context.AbstractEditor;
import torn.editor.context.StorageException;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.util.Disposable;

/**
 * The tab of an object's properties (type, name, code, description, compression), edited in the object
 * edit context (content type "PROPERTIES": a map of the form's fields).
 */
public class ObjectPropertiesEditor extends JPanel implements Disposable {

    /** The form of an object's attributes; the type is required or may be left empty. */
    public static Form createAttributesForm(PalioEnvironment environment, boolean typeRequired) {
        // Fields and limits: a type choice, required when typeRequired is set, a required name of
        // up to 255 characters, an optional code of up to 255, an optional description of up to
        // 4000, and a yes/no compression flag.
        StandardForm form = new StandardForm();
        Shared.addChoiceField(environment, form, "type", Language.getText("types.single"), "types", typeRequired);
        FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), true, 255);
        FormUtils.addStringField(form, "code", CommonsLanguage.getText("generics.code"), false, 255);
        FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 4000);
        form.addYesNoField("compression", Language.getText("objects.compression"));
        return form;
    }

    /**
     * Keys are the field ids as strings, so the map can be given back to setFields on a freshly
     * created form of the same kind, as the edit context does when storing.
     */
    static Map<String, Object> getFields(Form form) {
        Map<String, Object> fields = new HashMap<String, Object>();
        for (Object id : form.getFieldIds())
            fields.put(id.toString(), form.getField(id));
        return fields;
    }

    /**
     * Only the fields present in the map are set; fields missing from it keep the form's current
     * values.
     */
    static void setFields(Form form, Map<String, Object> fields) {
        for (Map.Entry<String, Object> field : fields.entrySet())
            form.setField(field.getKey(), field.getValue());
    }

    private final ObjectEditContext editContext;
    private final StandardForm form;
    /**
     * True while content is being pushed into the form, so that form events caused by setFields
     * are not reported as user changes.
     */
    private boolean settingContent;

    private final PropertiesEditor editor = new PropertiesEditor();

    private class PropertiesEditor extends AbstractEditor {
        private Object item;

        public Object getEditedItem() {
            return item;
        }

        public String getContentType() {
            return "PROPERTIES";
        }

        public Object getContent() {
            // Null while no item is edited; otherwise a new map read from the form.
            return item == null ? null : getFields(form);
        }

        @SuppressWarnings("unchecked")
        public void setContent(Object itemID, Object content) {
            item = itemID;
            settingContent = true;
            try {
                setFields(form, (Map<String, Object>) content);
            } finally {
                settingContent = false;
            }
            // Shown once an item's content is in the form; clearContent hides it again.
            form.getPane().setVisible(true);
        }

        public void clearContent() {
            item = null;
            form.getPane().setVisible(false);
        }

        void changed() {
            // Changes are reported only while an item is edited and only when they did not come
            // from setContent.
            if (item != null && !settingContent)
                fireContentChanged();
        }
    }

    public ObjectPropertiesEditor(PalioEnvironment environment, ObjectEditContext editContext) {
        super(new BorderLayout());
        this.editContext = editContext;
        form = (StandardForm) createAttributesForm(environment, true);
        form.addFormListener(new FormListener() {
            public void fieldAdded(FormEvent e) {
            }

            public void dataChanged(FormEvent e) {
                // Only user actions count; changes made in code are ignored here.
                if (e.isUserAction())
                    editor.changed();
            }
        });
        form.getPane().setVisible(false);
        form.getPane().setBorder(Borders.empty4Pixels);
        JPanel top = new JPanel(new BorderLayout());
        top.add(form.getPane(), BorderLayout.NORTH);
        add(new JScrollPane(top), BorderLayout.CENTER);
        editContext.register(editor);
    }

    public void startEditing(Object item) {
        try {
            // On a load failure the editor is cleared rather than left showing the previous item,
            // and the error is shown to the user.
            editContext.setEditedItem(editor, item);
        } catch (StorageException ex) {
            editContext.clearEditedItem(editor);
            Messages.showErrorMessage(ex);
        }
    }

    public void stopEditing() {
        editContext.clearEditedItem(editor);
    }

    public void dispose() {
        editContext.unregister(editor);
    }
}
