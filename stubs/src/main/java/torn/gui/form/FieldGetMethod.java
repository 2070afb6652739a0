// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

/** Converts what the control of a field holds into the field's value (see StandardForm.setFieldGetMethod). */
public interface FieldGetMethod {

    Object get(FormField field);
}
