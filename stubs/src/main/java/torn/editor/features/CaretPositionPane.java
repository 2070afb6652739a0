// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.features;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/** Shows the caret's line and column ("line:column", from 1) in a text component. */
public class CaretPositionPane extends JLabel implements CaretListener {

    private final JTextComponent text;

    public CaretPositionPane(JTextComponent text) {
        super("", SwingConstants.CENTER);
        this.text = text;
        text.addCaretListener(this);
        caretUpdate(null);
    }

    public void caretUpdate(CaretEvent e) {
        int position = text.getCaretPosition();
        Element root = text.getDocument().getDefaultRootElement();
        int line = root.getElementIndex(position);
        setText((line + 1) + ":" + (position - root.getElement(line).getStartOffset() + 1));
    }
}
