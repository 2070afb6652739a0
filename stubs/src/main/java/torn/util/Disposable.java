// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

/** An object holding resources (listeners, windows, ...) that are released by {@link #dispose()}. */
public interface Disposable {

    void dispose();
}
