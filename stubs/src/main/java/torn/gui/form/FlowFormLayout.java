// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

/**
 * Layout of a StandardForm whose fields flow left to right on a line until
 * {@link StandardForm#nextLine()} starts the next line (the default layout puts one field on a line).
 */
public class FlowFormLayout {
}
