// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.input;

import java.awt.Component;

/** An input control shown by {@link InputDialog}. */
public interface InputElement {

    Component getComponent();

    Object getValue();

    void setValue(Object value);

    /** Puts the keyboard focus into the control. */
    void focus();
}
