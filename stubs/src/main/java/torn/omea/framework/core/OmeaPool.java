/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collection;
import java.util.Comparator;

/** A kind of objects: named slots that are either attributes (values of a class) or references to objects of a pool. */
public interface OmeaPool extends Serializable {
    String getId();

    Collection<String> getSlotCollection();

    boolean isAttribute(String slot);

    boolean isReference(String slot);

    /** A slot that is kept by the framework (identity or companion references), not written by users. */
    boolean isSlotReadonly(String slot);

    /**
     * A reference to a companion: the object of the same key in the referenced pool, kept in the same
     * storage record, created and deleted together with this one (read-only).
     */
    boolean isDependent(String slot);

    /** The id of the companion that the dependent slot of the object {@code id} refers to. */
    OmeaObjectId getCompanionId(String slot, OmeaObjectId id);

    Class getAttributeClass(String slot);

    OmeaPool getReferencedPool(String slot);

    /** Orders the ids of this pool by key. */
    Comparator getDefaultComparator();

    OmeaObjectFactory getFactory();

    /** The id written by the id's toString(). */
    OmeaObjectId parseId(String text) throws ParseException;
}
