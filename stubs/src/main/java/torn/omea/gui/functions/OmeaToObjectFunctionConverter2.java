/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.functions;

import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.gui.models.ObjectFunctionModel;

/** Makes functions of the objects of a pool, read through a context, from Omea functions. */
public interface OmeaToObjectFunctionConverter2 {

    /** The Omea function as a function of the objects. */
    ObjectFunctionModel convert(OmeaFunctionModel function);

    /** The key of the object. */
    ObjectFunctionModel key();

    /** The value of the object's attribute. */
    ObjectFunctionModel attribute(String slot);
}
