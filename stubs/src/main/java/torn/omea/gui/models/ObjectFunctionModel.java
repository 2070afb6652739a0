/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/**
 * A function of the objects of a space (a title, an icon, a flag): read on the event thread by lists,
 * tables and renderers, which its change notices make show the new values.
 */
public interface ObjectFunctionModel<T, R> extends ObjectChangesModel {

    /** The value for the object (null when there is none or it cannot be read). */
    R getResult(T object);
}
