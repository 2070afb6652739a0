/*
 * Builds the horizontal status strip shown under a text editor: caret position, insert or
 * overwrite mode, then a toolbar made from the given actions.
 */
package solvitix.editor;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import solvitix.util.Utils;

import palio.application.gui.Swing;

import torn.editor.features.CaretPositionPane;
import torn.editor.features.TextInsertionModeSwitch;

class EditorStatusLine extends JPanel {

    EditorStatusLine(JTextComponent editor, TextInsertionModeSwitch textInsertionModeSwitch, Object[] actions) {
        super(null);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // The minimum, preferred and maximum widths are the same (60), so BoxLayout keeps the
        // label at a fixed width; the unbounded maximum height lets it fill the row's height.
        JLabel lineAndColumnInfo = new CaretPositionPane(editor);
        lineAndColumnInfo.setForeground(Color.black);
        lineAndColumnInfo.setMinimumSize(new Dimension(60, 24));
        lineAndColumnInfo.setPreferredSize(new Dimension(60, 24));
        lineAndColumnInfo.setMaximumSize(new Dimension(60, Integer.MAX_VALUE));
        lineAndColumnInfo.setBorder(new InsetBorder());

        // The mode label is fixed at 40 pixels wide in the same way as the caret label.
        JLabel modeInfo = textInsertionModeSwitch.createLabelComponent();
        modeInfo.setForeground(Color.black);
        modeInfo.setMinimumSize(new Dimension(40, 24));
        modeInfo.setPreferredSize(new Dimension(40, 24));
        modeInfo.setMaximumSize(new Dimension(40, Integer.MAX_VALUE));
        modeInfo.setBorder(new InsetBorder());

        add(lineAndColumnInfo);
        // Gaps of 4 and 8 pixels separate the two labels and the toolbar.
        add(Utils.createRigidHorizontalStrut(4));
        add(modeInfo);
        add(Utils.createRigidHorizontalStrut(8));
        add(Swing.createToolBar(actions));
    }

    @Override
    public Dimension getMaximumSize() {
        Dimension size = getPreferredSize();
        return new Dimension(Integer.MAX_VALUE, size.height);
    }

}
