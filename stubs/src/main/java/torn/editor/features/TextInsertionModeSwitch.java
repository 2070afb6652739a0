// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.features;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.Element;

/**
 * The insert/overwrite mode of an editor, switched by the Insert key. In overwrite mode typed text
 * replaces as many characters after the caret (up to the end of the line) instead of pushing them on
 * (a line break is inserted all the same).
 */
public class TextInsertionModeSwitch {

    private final List<JLabel> labels = new ArrayList<JLabel>();
    private boolean overwrite;

    public void install(JEditorPane editor) {
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "switch-text-insertion-mode");
        editor.getActionMap().put("switch-text-insertion-mode", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setOverwrite(!overwrite);
            }
        });
    }

    private void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
        for (JLabel label : labels)
            label.setText(overwrite ? "OVR" : "INS");
    }

    /** Called before the editor replaces its selection by the content: in overwrite mode selects what it replaces. */
    public void prepareReplaceSelection(JEditorPane editor, String content) {
        int start = editor.getSelectionStart();
        if (!overwrite || content == null || content.indexOf('\n') >= 0 || start != editor.getSelectionEnd())
            return;
        Element root = editor.getDocument().getDefaultRootElement();
        int lineEnd = root.getElement(root.getElementIndex(start)).getEndOffset() - 1;
        editor.select(start, Math.min(start + content.length(), lineEnd));
    }

    /** A label showing the mode ("INS" or "OVR"). */
    public JLabel createLabelComponent() {
        JLabel label = new JLabel(overwrite ? "OVR" : "INS", SwingConstants.CENTER);
        labels.add(label);
        return label;
    }
}
