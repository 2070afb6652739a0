// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

import javax.swing.JComponent;

import torn.util.ValidationException;

/** A set of identified fields shown in a pane. */
public interface Form {

    /** Returns the value of the field; unknown ids give an IllegalArgumentException. */
    Object getField(Object fieldId);

    /** Sets the value of the field (without any validation). */
    void setField(Object fieldId, Object value);

    JComponent getPane();

    /** Ids of all fields, in the order they were added. */
    Object[] getFieldIds();

    /** Checks every field (its format, then its validators); the first failure is thrown. */
    void validateContents() throws ValidationException;

    void addFormListener(FormListener listener);
}
