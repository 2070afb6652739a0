/*
 * Collects the signatures of one module function under its qualified name and renders them as an
 * HTML tool tip, one signature per line.
 */
package solvitix.modules.functions;

import java.util.ArrayList;
import java.util.List;

import palio.services.modules.PalioFunctionEntry;

/** A function of a palio module (<code>module.function</code>) with its signatures. */
public class FunctionInfo {

    private final String name;
    private final List<PalioFunctionEntry> signatures = new ArrayList<PalioFunctionEntry>();

    FunctionInfo(String name) {
        this.name = name;
    }

    void addSignature(PalioFunctionEntry entry) {
        signatures.add(entry);
    }

    /** Each signature on a line: <code>$module.function(Type, ...) : Result</code>. */
    public String toolTipText() {
        StringBuilder text = new StringBuilder("<html>");
        for (PalioFunctionEntry entry : signatures) {
            text.append("<b>$").append(name).append("</b>(");
            // A signature with argument types String and int and result type Object gives
            // "<b>$name</b>(String, int) : Object<br>". With no signatures, the text is only the
            // html tags.
            for (int i = 0; i < entry.argumentTypes.length; i++)
                text.append(i > 0 ? ", " : "").append(entry.argumentTypes[i].getSimpleName());
            text.append(") : ").append(entry.resultType.getSimpleName()).append("<br>");
        }
        return text.append("</html>").toString();
    }

    public String toString() {
        return name;
    }
}
