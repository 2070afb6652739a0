/*
 * Writes records as an XML export and reads such a file back into records. exportRecords builds a
 * DOM tree with one element per record and per field, then serializes it with indentation in the
 * configured encoding. importRecords parses the stream, checks the root tag against the same
 * constant, and hands each record to the consumer in document order. Record keeps its fields in
 * the order they were set.
 */
package solvitix.tools.export;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import solvitix.util.Language;

import torn.prefs.Preferences;
import torn.util.FileFormatException;

/**
 * The export files of objects: XML, <code>&lt;solvitix-export&gt;</code> holding <code>&lt;record type="..."&gt;</code>
 * elements of <code>&lt;field name="..."&gt;text&lt;/field&gt;</code>, written in the encoding of the preference
 * /export-import/encoding.
 */
public class ExportUtils {

    private static final String ROOT = "solvitix-export";

    /**
     * Wraps XML configuration and transform errors in IOException, so callers that handle only I/O
     * failures, such as a save operation, need no XML types.
     */
    public static void exportRecords(OutputStream out, Collection<Record> records) throws IOException {
        try {
            write(out, records);
        } catch (ParserConfigurationException | TransformerException ex) {
            throw new IOException(ex);
        }
    }

    private static void write(OutputStream out, Collection<Record> records) throws ParserConfigurationException, TransformerException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) document.appendChild(document.createElement(ROOT));
        for (Record record : records) {
            Element element = (Element) root.appendChild(document.createElement("record"));
            element.setAttribute("type", record.getType());
            for (Map.Entry<String, String> field : record.getFields().entrySet()) {
                Element child = (Element) element.appendChild(document.createElement("field"));
                child.setAttribute("name", field.getKey());
                // setTextContent stores the raw text, and the serializer escapes characters such
                // as < and &. importRecords therefore gets the same text back.
                child.setTextContent(field.getValue());
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING,
            (String) Preferences.getGlobalInstance().node("/export-import").get("encoding"));
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The encoding chosen above sets both the XML declaration and the bytes written. The
        // stream is not closed here and stays with the caller.
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }

    /** Gives the consumer each record of the export file; a file that is not an export is refused. */
    public static void importRecords(InputStream in, RecordConsumer consumer) throws Exception {
        Element root;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Because document types are refused, a file that carries a DOCTYPE fails to parse and is
        // reported like any other non-export file.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // an export has no document type
        try {
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException ex) {
            // A parse failure becomes a missing root, so malformed XML and a wrong root both end
            // in the same FileFormatException. An IOException still propagates.
            root = null;
        }
        if (root == null || !ROOT.equals(root.getTagName()))
            throw new FileFormatException(Language.getText("objects.import.not-an-export"));
        NodeList elements = root.getElementsByTagName("record");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            Record record = new Record(element.getAttribute("type"));
            NodeList fields = element.getElementsByTagName("field");
            for (int j = 0; j < fields.getLength(); j++)
                record.setFieldValue(((Element) fields.item(j)).getAttribute("name"), fields.item(j).getTextContent());
            // Each record is consumed as soon as it is read. A consumer that throws stops the
            // import, and the records before it have already been handled.
            consumer.consumeRecord(record);
        }
    }
}
