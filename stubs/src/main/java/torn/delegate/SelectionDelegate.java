// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.delegate;

/** Receives the object a user selected, on behalf of the component that offered the choice. */
public interface SelectionDelegate {

    void objectSelected(Object object);
}
