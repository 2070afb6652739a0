/*
 * Pairs argument values with their declared classes by position so a call's arguments and types
 * travel together.
 */
package palio.compiler;

public class MethodParams {

    public final Object[] objects;
    public final Class[] classes;

    public MethodParams(Object[] objects, Class[] classes) {
        this.objects = objects;
        this.classes = classes;
    }
    
    /**
     * Prints each pair as value::class followed by " | ", so every pair, including the last, ends
     * with the separator.
     */
    public String toString() {
        if (objects != null) {
            StringBuffer sb = new StringBuffer(1024);
            sb.append("PARAMS: (");
            // Indexes classes by the same position, so classes must be at least as long as
            // objects.
            for (int i=0; i<objects.length; i++) {
                sb.append(objects[i]);
                sb.append("::");
                sb.append(classes[i]);
                sb.append(" | ");
            }
            sb.append(")");
            return sb.toString();
        }
        return "PARAMS: ()";
    }

}
