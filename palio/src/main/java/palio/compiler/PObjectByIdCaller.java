/*
 * A compiled reference to a script object by numeric id that, when executed, fetches the object
 * from the current instance and runs it with the prepared arguments.
 */
package palio.compiler;

import palio.Instance;
import palio.PalioException;

public class PObjectByIdCaller extends ParamsContainer {

    private final Long ID;
    private final Object[] params;

    public Long getID() {
        return ID;
    }

    public Object[] getParams() {
        return params;
    }
    public PObjectByIdCaller(Long ID, Object[] params) {
        this.ID = ID;
        this.params = params;
    }

    public Object execute() throws PalioException {
        return Instance.getCurrent().getInstance().getObject(ID).execute(prepareParams(params));
    }

    /**
     * Renders as "$*" followed by the id.
     */
    public final String toString() {
        return "$*"+ID;
    }

}
