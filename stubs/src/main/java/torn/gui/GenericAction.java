// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import torn.util.Function;
import torn.util.Property;

/**
 * An action with a name (or a first property), further properties and a function that is invoked
 * without arguments when the action is performed.
 */
public class GenericAction extends AbstractAction {

    private final Function function;

    public GenericAction(Object nameOrProperty, Function function) {
        this(nameOrProperty, new Property[0], function);
    }

    public GenericAction(Object nameOrProperty, Property property, Function function) {
        this(nameOrProperty, new Property[] { property }, function);
    }

    public GenericAction(Object nameOrProperty, Property property1, Property property2, Function function) {
        this(nameOrProperty, new Property[] { property1, property2 }, function);
    }

    public GenericAction(Object nameOrProperty, Property property1, Property property2, Property property3,
                         Function function) {
        this(nameOrProperty, new Property[] { property1, property2, property3 }, function);
    }

    private GenericAction(Object nameOrProperty, Property[] properties, Function function) {
        ExtendedAction.setup(this, nameOrProperty, properties);
        this.function = function;
    }

    public void actionPerformed(ActionEvent e) {
        function.invoke();
    }
}
