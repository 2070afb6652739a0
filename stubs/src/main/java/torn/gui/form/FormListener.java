// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

/** Listens to a form: fields added and data changed. */
public interface FormListener {

    void fieldAdded(FormEvent e);

    void dataChanged(FormEvent e);
}
