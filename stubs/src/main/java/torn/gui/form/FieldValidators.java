// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

/** Common field validators. */
public class FieldValidators {

    /** Refuses an empty field. */
    public static FieldValidator notNull() {
        return new FieldValidator() {
            public void validate(FormField field) throws FieldValidationException {
                Object contents = field.getContents();
                if (contents == null || "".equals(contents))
                    throw new FieldValidationException("Field \"" + field.getLabel() + "\" must not be empty.");
            }
        };
    }

    /** Refuses a text longer than <code>max</code> characters. */
    public static FieldValidator maxChars(final int max) {
        return new FieldValidator() {
            public void validate(FormField field) throws FieldValidationException {
                Object contents = field.getContents();
                if (contents != null && contents.toString().length() > max)
                    throw new FieldValidationException("Field \"" + field.getLabel() + "\" may hold at most "
                        + max + " characters.");
            }
        };
    }
}
