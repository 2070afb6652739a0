// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

/** Thrown when entered data does not pass validation; the message is meant for the user. */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
