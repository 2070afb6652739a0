// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

/** A form listener that does nothing: override what is wanted. */
public class FormAdapter implements FormListener {

    public void fieldAdded(FormEvent e) {
    }

    public void dataChanged(FormEvent e) {
    }
}
