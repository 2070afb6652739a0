/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/**
 * What is shown of the objects of a space: named slots, each a function of the object. The renderers
 * read "title", "info", "icon", "flag" and "hint"; tables read the slots their columns name.
 * It tells when any slot's values change.
 */
public interface ObjectContentModel<T> extends ObjectChangesModel {

    Space<T> getSpace();

    /** The function of the slot, or null. */
    ObjectFunctionModel extractSlot(String slot);

    boolean containsSlot(String slot);
}
