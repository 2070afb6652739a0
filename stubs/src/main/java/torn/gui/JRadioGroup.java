// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** Radio buttons of the options (their texts), under a titled border; the first one is selected. */
public class JRadioGroup extends JPanel {

    private final JRadioButton[] buttons;

    public JRadioGroup(String title, Object[] options) {
        super(new GridLayout(0, 1));
        setBorder(BorderFactory.createTitledBorder(title));
        ButtonGroup group = new ButtonGroup();
        buttons = new JRadioButton[options.length];
        for (int i = 0; i < options.length; i++) {
            buttons[i] = new JRadioButton(String.valueOf(options[i]), i == 0);
            group.add(buttons[i]);
            add(buttons[i]);
        }
    }

    /** The index of the selected option (-1: none). */
    public int getSelectedIndex() {
        for (int i = 0; i < buttons.length; i++)
            if (buttons[i].isSelected())
                return i;
        return -1;
    }
}
