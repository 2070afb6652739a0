/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * Makes the objects of a pool. createObject is called with {@code created == true} for an object a user
 * creates (defaults may be set) and with false for one that is about to be filled from storage;
 * signObject is called once the object is filled, and seals its state as the unmodified one.
 */
public interface OmeaObjectFactory {
    OmeaObject createObject(OmeaObjectId id, boolean created) throws OmeaException;

    void signObject(OmeaObject object);
}
