/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** A kind of objects that the models hold and the functions take: a Java class, the ids of a pool, ... */
public interface Space<T> {

    /** Whether the object belongs to this space. */
    boolean contains(Object object);
}
