/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.selectors;

/** Told on the event thread that the selected object of a selector changed (either may be null). */
public interface SelectedObjectListener {

    void selectedObjectChanged(Object previous, Object next);
}
