/*
 * A compiled reference to a script object named by code: execution resolves the code to an id
 * through the instance's code cache, then runs that object with the prepared arguments.
 */
package palio.compiler;

import palio.Instance;
import palio.PalioException;

public class PObjectByCodeCaller extends ParamsContainer {

    private final String code;
    private final Object[] params;

    public String getCode() {
        return code;
    }

    public Object[] getParams() {
        return params;
    }
    public PObjectByCodeCaller(String code, Object[] params) {
        this.code = code;
        this.params = params;
    }

    public Object execute() throws PalioException {
        Instance instance = Instance.getCurrent().getInstance();
        // The lookup happens on every execution, so code-to-id changes in the cache take effect
        // without recompiling.
        Long id = instance.getElementByCodeCache().getElementByCode(Instance.OBJECT, code);
        return instance.getObject(id).execute(prepareParams(params));
    }

    /**
     * Renders in the same "$*" form as PObjectByIdCaller, but with the code.
     */
    public final String toString() {
        return "$*"+code;
    }

}
