// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

/** Checks the contents of a form field. */
public interface FieldValidator {

    void validate(FormField field) throws FieldValidationException;
}
