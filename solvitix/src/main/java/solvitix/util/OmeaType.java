package solvitix.util;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.Spaces;

/**
 * A type of the object database shown to the user: its id (also the prefix of its texts), the
 * context it is read from and its pool.
 */
public abstract class OmeaType {

    public abstract String type();

    public abstract OmeaContext context();

    public abstract OmeaPool pool();

    /** The space of the ids of the type's pool. */
    public OmeaPoolSpace space() {
        // The space follows pool(), so it changes if a subclass returns another pool.
        return Spaces.omeaPool(pool());
    }

    /** The text <code>&lt;type&gt;.&lt;suffix&gt;</code>. */
    public String lang(String suffix) {
        // A missing text gives the key itself, e.g. "<type>.title".
        return Language.getText(type() + "." + suffix);
    }
}
