// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.dynamic;

/** Creates objects on demand (forms, windows, popup menus...). */
public interface Factory {

    Object createObject();
}
