/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.utils;

import java.text.ParseException;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/** Helpers for ids in text. */
public class QueryUtils {
    private QueryUtils() {
    }

    /** The id of the pool written as text by the id's toString(). */
    public static OmeaObjectId parseId(OmeaPool pool, String text) throws ParseException {
        if (text == null)
            throw new ParseException("No id", 0);
        return pool.parseId(text);
    }
}
