/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

/** The objects a query selected, read one by one. */
public interface QueryResult {
    boolean hasNext();

    OmeaObject next();
}
