// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

import java.awt.Component;

/** A field of a form: an id, a label, a control and the value it holds. */
public abstract class FormField {

    private final Object id;
    private final String label;
    FieldGetMethod getMethod;
    FieldSetMethod setMethod;

    protected FormField(Object id, String label) {
        this.id = id;
        this.label = label;
    }

    public Object getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /** The control shown in the form; null for an invisible field. */
    public abstract Component getComponent();

    /** The value of the field; an empty text is null. */
    public abstract Object getContents();

    public abstract void setContents(Object value);

    /** The value of the control itself, which a form's FieldGetMethod converts. */
    public Object getContentsImpl() {
        return getContents();
    }

    /** Sets the control itself to a value a form's FieldSetMethod converted. */
    public void setContentsImpl(Object value) {
        setContents(value);
    }

    /** Checks that the control holds a well-formed value (a number, a date...). */
    void check() throws FieldValidationException {
    }

    void focus() {
        if (getComponent() != null)
            getComponent().requestFocusInWindow();
    }
}
