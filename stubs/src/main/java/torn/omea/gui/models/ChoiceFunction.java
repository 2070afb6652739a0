/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** The value of one of two functions, as a condition (a function giving Boolean) says for the object. */
public class ChoiceFunction extends ObjectChangesSupport implements ObjectFunctionModel<Object, Object> {
    private final ObjectFunctionModel condition;
    private final ObjectFunctionModel whenTrue;
    private final ObjectFunctionModel whenFalse;

    public ChoiceFunction(ObjectFunctionModel condition, ObjectFunctionModel whenTrue, ObjectFunctionModel whenFalse) {
        this.condition = condition;
        this.whenTrue = whenTrue;
        this.whenFalse = whenFalse;
        forwardChangesOf(condition);
        forwardChangesOf(whenTrue);
        forwardChangesOf(whenFalse);
    }

    @SuppressWarnings("unchecked")
    public Object getResult(Object object) {
        return Boolean.TRUE.equals(condition.getResult(object)) ? whenTrue.getResult(object) : whenFalse.getResult(object);
    }
}
