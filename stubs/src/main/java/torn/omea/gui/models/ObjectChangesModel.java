/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** Tells when what is shown for objects (a function's values, a content) has changed. */
public interface ObjectChangesModel {

    void addObjectChangesListener(ObjectChangesListener listener);

    void removeObjectChangesListener(ObjectChangesListener listener);
}
