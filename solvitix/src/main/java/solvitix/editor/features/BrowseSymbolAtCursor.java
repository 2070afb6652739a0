/*
 * This action is bound to F4. It reads the whole document text and the caret position, finds the
 * symbol with symbolAt, and passes its type and name to the browse handler; when there is no
 * symbol, nothing happens.
 */
package solvitix.editor.features;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import solvitix.editor.BrowseRequestHandler;
import solvitix.util.Language;
import solvitix.util.Utils;

/**
 * Shows what the symbol at the caret names: an object (<code>$*CODE</code>, <code>$*ID</code>) or a
 * function (<code>$module.function</code>).
 */
public class BrowseSymbolAtCursor extends AbstractAction {

    private final JTextComponent text;
    private final BrowseRequestHandler browseRequestHandler;

    public BrowseSymbolAtCursor(JTextComponent text, BrowseRequestHandler browseRequestHandler) {
        super(Language.getText("editor.browse-symbol-at-cursor"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        this.text = text;
        this.browseRequestHandler = browseRequestHandler;
        // The input map only maps F4 to the name "browse-symbol-at-cursor"; the key works only
        // once the action map holds an action under that name.
        text.getInputMap().put((KeyStroke) getValue(ACCELERATOR_KEY), "browse-symbol-at-cursor");
    }

    public void actionPerformed(ActionEvent e) {
        String[] symbol = symbolAt(Utils.getText(text.getDocument()), text.getCaretPosition());
        if (symbol != null)
            browseRequestHandler.browse(symbol[0], symbol[1]);
    }

    private static boolean isSymbolPart(char c) {
        // The asterisk counts as part of a symbol so that object references can be found, and the
        // dot so that module.function can.
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '*' || c == '-';
    }

    /**
     * The symbol of the text at the position: {"object", code or id} for <code>$*CODE</code>, {"function",
     * "module.function"} for <code>$module.function</code>; null when there is none.
     */
    static String[] symbolAt(String text, int position) {
        // The caret may sit anywhere inside the symbol, so the scan goes back to its start and
        // then forward to its end.
        int start = Math.min(position, text.length());
        while (start > 0 && isSymbolPart(text.charAt(start - 1)))
            start--;
        if (start == 0 || text.charAt(start - 1) != '$')
            return null;
        int end = start;
        while (end < text.length() && isSymbolPart(text.charAt(end)))
            end++;
        // Trailing dots are dropped, so "$*HOME." at the end of a sentence gives {"object",
        // "HOME"}. "$mod.fn" gives a function. "$mod" and "$.fn" give null, because the dot must
        // come after the first character.
        String symbol = text.substring(start, end).replaceAll("[.]+$", "");
        if (symbol.startsWith("*"))
            return symbol.length() > 1 ? new String[] { "object", symbol.substring(1) } : null;
        return symbol.indexOf('.') > 0 ? new String[] { "function", symbol } : null;
    }
}
