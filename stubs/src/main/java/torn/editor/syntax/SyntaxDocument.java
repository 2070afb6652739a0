// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.syntax;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;

/**
 * A styled document that colours its text by a {@link Tokenizer}: each token is shown in the style
 * of the StyleContext named by its rule (plain text in the context's default style), and follows
 * changes of those styles. After an edit only the tokens that changed are coloured again; the
 * colouring is not an undoable edit.
 */
public class SyntaxDocument extends DefaultStyledDocument {

    private final StyleContext styles;
    private final Tokenizer tokenizer;
    private List<Tokenizer.Token> tokens = new ArrayList<Tokenizer.Token>();
    private boolean colouring;

    public SyntaxDocument(StyleContext styles, Tokenizer tokenizer) {
        super(styles);
        this.styles = styles;
        this.tokenizer = tokenizer;
    }

    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        super.insertString(offset, text, null);
        colour(offset, text.length());
    }

    public void remove(int offset, int length) throws BadLocationException {
        super.remove(offset, length);
        colour(offset, -length);
    }

    protected void fireUndoableEditUpdate(UndoableEditEvent e) {
        if (!colouring)
            super.fireUndoableEditUpdate(e);
    }

    /** Colours the text between the tokens before and after the edit at <code>offset</code> that stay the same. */
    private void colour(int offset, int shift) throws BadLocationException {
        List<Tokenizer.Token> next = tokenizer.tokenize(getText(0, getLength()));
        int first = 0, last = 0;
        while (first < tokens.size() && first < next.size() && next.get(first).end <= offset
            && next.get(first).sameAs(tokens.get(first), 0))
            first++;
        while (last < tokens.size() - first && last < next.size() - first
            && next.get(next.size() - 1 - last).start >= offset + Math.max(shift, 0)
            && next.get(next.size() - 1 - last).sameAs(tokens.get(tokens.size() - 1 - last), shift))
            last++;
        int from = first > 0 ? next.get(first - 1).end : 0;
        int to = last > 0 ? next.get(next.size() - last).start : getLength();
        colouring = true;
        try {
            setCharacterAttributes(from, to - from, SimpleAttributeSet.EMPTY, true);
            for (Tokenizer.Token token : next.subList(first, next.size() - last)) {
                Style style = styles.getStyle(token.style);
                SimpleAttributeSet attributes = new SimpleAttributeSet();
                if (style != null)
                    attributes.setResolveParent(style);
                setCharacterAttributes(token.start, token.end - token.start, attributes, true);
            }
        }
        finally {
            colouring = false;
        }
        tokens = next;
    }
}
