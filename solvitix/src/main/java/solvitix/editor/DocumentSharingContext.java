package solvitix.editor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.text.Document;
import javax.swing.text.StyleContext;

import solvitix.editor.features.SyntaxHighlightingFeature;
import solvitix.project.Session;
import solvitix.util.Utils;

import torn.editor.context.EditContext;
import torn.editor.syntax.SyntaxDocument;
import torn.util.Disposable;

/**
 * One document per edited object, shared by all the views of the object (the editor and its cloned
 * views): highlighted Palio text in the styles of the style context.
 */
public class DocumentSharingContext implements Disposable {

    private final StyleContext styleContext;
    /**
     * One document per item id; the map is emptied on dispose.
     */
    private final Map<Object, Document> documents = new HashMap<Object, Document>();

    public DocumentSharingContext(Session session, StyleContext styleContext, EditContext editContext) {
        this.styleContext = styleContext;
    }

    /**
     * The document of the item, holding the text (made the first time; of an item shown again the text is
     * put in if it differs); without an item, a new empty document.
     */
    public Document getSharedDocument(Object itemID, String text) {
        // Without an item, a new document is made and never stored, so it is shared with no other
        // view.
        Document document = itemID == null ? null : documents.get(itemID);
        if (document == null) {
            document = new SyntaxDocument(styleContext, SyntaxHighlightingFeature.getPalioTokenizer());
            if (itemID != null)
                documents.put(itemID, document);
        }
        // A document whose text already matches is left untouched, so other views of it see no
        // edit.
        if (text != null && !text.equals(Utils.getText(document)))
            Utils.setText(document, text);
        return document;
    }

    public void dispose() {
        documents.clear();
    }
}
