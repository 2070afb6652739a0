// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

/** Converts a field's value into what its control holds (see StandardForm.setFieldSetMethod). */
public interface FieldSetMethod {

    void set(FormField field, Object value);
}
