// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

import java.util.EventObject;

/** A change of the form's data: one field, or {@link #ALL_FIELDS}. */
public class FormEvent extends EventObject {

    /** Field id of an event concerning all fields of the form. */
    public static final Object ALL_FIELDS = new Object() {
        public String toString() {
            return "ALL_FIELDS";
        }
    };

    private final Object fieldId;
    private final boolean userAction;

    public FormEvent(Form form, Object fieldId, boolean userAction) {
        super(form);
        this.fieldId = fieldId;
        this.userAction = userAction;
    }

    public Object getFieldId() {
        return fieldId;
    }

    /** True when the user changed the field, false when the program set it. */
    public boolean isUserAction() {
        return userAction;
    }
}
