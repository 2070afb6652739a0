/*
 * Turns the given object ids into export records: one per object, followed by one per sticky note
 * attached to that object. Only then does it let the user pick a file through FileOperation, which
 * writes the records with ExportUtils. Any failure while reading or writing ends in an error
 * message rather than an exception.
 */
package solvitix.tools.export;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import solvitix.util.FileOperation;

import palio.application.util.Messages;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;

/** Exports objects (id, name, description, code, tag) and their sticky notes to a file the user chooses. */
public class ObjectExporter {

    public static void exportObject(Frame parent, OmeaContext context, OmeaObjectId object) {
        exportObjects(parent, context, new Object[] { object });
    }

    /**
     * Every element must be an OmeaObjectId. Anything else throws ClassCastException, which the
     * catch below shows as an error before any file dialog opens.
     */
    public static void exportObjects(Frame parent, OmeaContext context, Object[] objects) {
        try {
            final List<Record> records = new ArrayList<Record>();
            SimplePool notes = (SimplePool) context.getMetaData().getPool("sticky notes");
            for (Object id : objects) {
                OmeaObject object = context.get((OmeaObjectId) id);
                Record record = new Record("objects");
                record.setFieldValue("id", id);
                // Record drops null values, so an unset attribute does not appear in the file at
                // all.
                for (String field : new String[] { "name", "description", "code" })
                    record.setFieldValue(field, object.getAttribute(field));
                String tag = (String) context.get(object.getReference("tag")).getAttribute("content");
                // A missing tag content is written as an empty field rather than left out.
                record.setFieldValue("tag", tag == null ? "" : tag);
                records.add(record);
                for (QueryResult result = context.select(Queries.refAccess(notes, "object", (OmeaObjectId) id)); result.hasNext();) {
                    OmeaObject note = result.next();
                    Record noteRecord = new Record("sticky notes");
                    // The note's object field holds the owner's id, which ties each note record to
                    // the object record written before it.
                    noteRecord.setFieldValue("object", id);
                    for (String field : new String[] { "text", "color", "position" })
                        noteRecord.setFieldValue(field, note.getAttribute(field));
                    records.add(noteRecord);
                }
            }
            FileOperation.performFileOperation(parent, new FileOperation.SaveFileOperation() {
                public Object perform(OutputStream out, File file) throws IOException {
                    ExportUtils.exportRecords(out, records);
                    return null;
                }
            });
        } catch (Exception ex) {
            Messages.showErrorMessage(ex);
        }
    }
}
