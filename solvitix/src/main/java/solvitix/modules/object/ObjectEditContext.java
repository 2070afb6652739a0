/*
 * Loads and stores the two kinds of content an object has in the edit context: "PROPERTIES", a map
 * of attribute form fields, and any other type, handled as a DocumentContent of the tag text and
 * the object's sticky notes. Loading reads through the session's context. Storing edits through a
 * BOLikeContext and commits all changes together, cancelling them on any failure. Both wrap every
 * error in a StorageException that names the item.
 */
package solvitix.modules.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import solvitix.editor.DocumentContent;
import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.ModificationInfo;

import palio.application.util.BOLikeContext;
import palio.application.util.DataTransfer;

import torn.editor.context.EditContext;
import torn.editor.context.StorageErrorHandler;
import torn.editor.context.StorageException;
import torn.editor.sticky.StickyNote;
import torn.gui.form.Form;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;
import torn.util.Disposable;

/**
 * The edits of the objects of a session: their content ("DOCUMENT": the tag and the sticky notes, a
 * DocumentContent) and their properties ("PROPERTIES"), kept until saved to the designer services
 * (palio.designer-sql) or revoked.
 */
public class ObjectEditContext extends EditContext implements ModificationInfo, Disposable {

    private final Session session;

    public ObjectEditContext(Session session, StorageErrorHandler storageErrorHandler) {
        super(storageErrorHandler);
        this.session = session;
    }

    /**
     * Query for the notes of the sticky-notes pool whose "object" reference is the item; it is
     * used both to read the notes and to find the old ones when storing.
     */
    private Query stickyNotesOf(Object itemID) {
        return Queries.refAccess((SimplePool) session.palio().pool("sticky notes"), "object", (OmeaObjectId) itemID);
    }

    protected Object loadContent(Object itemID, String contentType) throws StorageException {
        try {
            OmeaContext context = session.palio().context();
            OmeaObject object = context.get((OmeaObjectId) itemID);
            // Properties go through the same attribute form the properties tab uses, so the map
            // keys are exactly that form's field ids.
            if ("PROPERTIES".equals(contentType)) {
                Form form = ObjectPropertiesEditor.createAttributesForm(session.palio(), true);
                DataTransfer.importDataFromObject(object, form);
                return ObjectPropertiesEditor.getFields(form);
            }
            // Any content type other than PROPERTIES is read as a document; the tag text lives in
            // a separate object referenced by "tag", and a null text becomes "".
            String tag = (String) context.get(object.getReference("tag")).getAttribute("content");
            List<StickyNote> notes = new ArrayList<StickyNote>();
            for (QueryResult result = context.select(stickyNotesOf(itemID)); result.hasNext();) {
                OmeaObject note = result.next();
                // A note without a position is placed at 0.
                Integer position = (Integer) note.getAttribute("position");
                notes.add(new StickyNote((String) note.getAttribute("text"), position == null ? 0 : position.intValue(),
                    (String) note.getAttribute("color")));
            }
            return new DocumentContent(tag == null ? "" : tag, notes.toArray(new StickyNote[0]));
        } catch (Exception ex) {
            throw new StorageException(Language.getText("objects.cannot-read", itemID), ex);
        }
    }

    @SuppressWarnings("unchecked")
    protected void storeContent(Object itemID, String contentType, Object content) throws StorageException {
        // Edits are gathered in this wrapper and then either applied together by commitChanges or
        // dropped together by cancelChanges.
        BOLikeContext context = new BOLikeContext(session.palio().context());
        try {
            OmeaObject object = context.getEditable(itemID);
            if ("PROPERTIES".equals(contentType)) {
                Form form = ObjectPropertiesEditor.createAttributesForm(session.palio(), true);
                ObjectPropertiesEditor.setFields(form, (Map<String, Object>) content);
                // Validation runs before export, so an invalid map throws, nothing is exported and
                // the catch cancels the changes.
                form.validateContents();
                DataTransfer.exportDataToObject(object, form);
            } else {
                DocumentContent document = (DocumentContent) content;
                context.getEditable(object.getReference("tag")).setAttribute("content", document.getTag());
                // The notes are rewritten rather than matched: each stored note is made
                // transitory, then each note of the document becomes a new object, made permanent,
                // with its object reference, text, position and color.
                for (QueryResult old = context.select(stickyNotesOf(itemID)); old.hasNext();)
                    context.getEditable(old.next()).makeTransitory();
                for (StickyNote note : document.getStickyNotes()) {
                    OmeaObject stored = context.newTransitoryObject(Queries.all(session.palio().pool("sticky notes")));
                    stored.makePermanent();
                    stored.setReference("object", itemID);
                    stored.setAttribute("text", note.getText());
                    stored.setAttribute("position", Integer.valueOf(note.getPosition()));
                    stored.setAttribute("color", note.getColor());
                }
            }
            context.commitChanges();
        } catch (Exception ex) {
            // Cancelling discards partial edits, for example a tag already set before a note
            // failed, before the error is passed on.
            context.cancelChanges();
            throw new StorageException(Language.getText("objects.cannot-save", itemID), ex);
        }
    }

    /** The tag of the object as edited (for ModificationInfo). */
    public Object getItemContent(Object itemID) {
        try {
            // Asks for the document content of the item and returns its tag; null when that
            // content cannot be obtained.
            return ((DocumentContent) getContent(itemID, "DOCUMENT")).getTag();
        } catch (StorageException ex) {
            return null;
        }
    }

    public void dispose() {
        // the edits are kept by this object alone: nothing to release
    }
}
