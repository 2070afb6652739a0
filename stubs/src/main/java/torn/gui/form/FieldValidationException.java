// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

import torn.util.ValidationException;

/** Thrown by a {@link FieldValidator} when a field holds a value it does not accept. */
public class FieldValidationException extends ValidationException {

    public FieldValidationException(String message) {
        super(message);
    }
}
