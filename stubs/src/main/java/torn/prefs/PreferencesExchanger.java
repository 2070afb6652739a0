// Stand-in for the maker's absent torn framework, written from the project's calls.
//
// Preference-definition XML read by loadPreferencesMetaData (e.g. /solvitix/preferences-definition.xml):
//
//   <?xml version="1.0" encoding="UTF-8"?>
//   <preferences>                                   the root node (no name)
//     <node name="gui">                             a child node; nodes nest
//       <node name="general">
//         <key name="mdi" type="boolean" default="true"/>
//         <key name="look-and-feel" type="string"/>
//       </node>
//     </node>
//   </preferences>
//
// A key has a name, a type (string, boolean, int, long or double; string when left out) and an
// optional default (true/false for booleans, decimal numbers); a key without default holds null
// until a value is put. The node "/gui/general" above is reached by node("/gui/general").
// A lenient exchanger skips unknown elements, reads an unknown type as string and drops a default
// that is not of the key's type; a strict one throws FileFormatException for each of these.
//
// User values (savePreferences / loadPreferences) are a java.util.Properties text: one line per
// value put, "<node path>/<key>=<value>", e.g. "/gui/general/mdi=false".
package torn.prefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import torn.util.FileFormatException;

/** Reads preference definitions, and saves and loads the values put into preferences. */
public class PreferencesExchanger {

    private static final PreferencesExchanger globalInstance = new PreferencesExchanger();

    public static PreferencesExchanger getGlobalInstance() {
        return globalInstance;
    }

    private boolean lenient;

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    /** Reads a preference-definition XML (see the top of this file) into its root node definition. */
    public NodeDescription loadPreferencesMetaData(InputStream in) throws IOException, FileFormatException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException ex) {
            throw new FileFormatException("Malformed preference definition: " + ex.getMessage(), ex);
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
        if (!root.getTagName().equals("preferences"))
            throw new FileFormatException("Preference definition root must be <preferences>, not <"
                + root.getTagName() + ">");
        NodeDescription description = new NodeDescription("");
        readNode(root, description);
        return description;
    }

    private void readNode(Element element, NodeDescription description) throws FileFormatException {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element child = (Element) n;
            if (child.getTagName().equals("node")) {
                NodeDescription node = new NodeDescription(required(child, "name"));
                readNode(child, node);
                description.addChild(node);
            } else if (child.getTagName().equals("key")) {
                description.addKey(readKey(child));
            } else if (!lenient) {
                throw new FileFormatException("Unknown element <" + child.getTagName() + "> in preference definition");
            }
        }
    }

    private NodeDescription.Key readKey(Element element) throws FileFormatException {
        String name = required(element, "name");
        String type = element.hasAttribute("type") ? element.getAttribute("type") : "string";
        String def = element.hasAttribute("default") ? element.getAttribute("default") : null;
        if (!java.util.Arrays.asList(NodeDescription.TYPES).contains(type)) {
            if (!lenient)
                throw new FileFormatException("Unknown type " + type + " of preference " + name);
            type = "string";
        }
        try {
            return new NodeDescription.Key(name, type, def);
        } catch (IllegalArgumentException ex) {
            if (!lenient)
                throw new FileFormatException("Bad default of preference " + name + ": " + ex.getMessage());
            return new NodeDescription.Key(name, type, null);
        }
    }

    private static String required(Element element, String attribute) throws FileFormatException {
        if (!element.hasAttribute(attribute))
            throw new FileFormatException("<" + element.getTagName() + "> without " + attribute);
        return element.getAttribute(attribute);
    }

    /** Writes the values put into <code>root</code> and its descendants (defaults are not written). */
    public void savePreferences(Preferences root, OutputStream out) throws IOException {
        Properties values = new Properties();
        collect(root, values);
        values.store(out, "preferences");
    }

    private static void collect(Preferences node, Properties values) {
        String path = node.absolutePath().equals("/") ? "" : node.absolutePath();
        for (String key : node.keys())
            if (node.isSet(key) && node.get(key) != null)
                values.setProperty(path + "/" + key, node.get(key).toString());
        for (String child : node.childrenNames())
            collect(node.node(child), values);
    }

    /**
     * Puts the values read from <code>in</code> (as written by savePreferences) into <code>root</code>'s
     * nodes. Values of undefined nodes or keys, or not of their key's type, are skipped when lenient.
     */
    public void loadPreferences(Preferences root, InputStream in) throws IOException, FileFormatException {
        Properties values = new Properties();
        values.load(in);
        for (Map.Entry<Object, Object> entry : values.entrySet()) {
            String path = (String) entry.getKey();
            int slash = path.lastIndexOf('/');
            try {
                root.node(path.substring(0, slash + 1)).put(path.substring(slash + 1), entry.getValue());
            } catch (IllegalArgumentException ex) {
                if (!lenient)
                    throw new FileFormatException("Bad preference value " + path + ": " + ex.getMessage());
            }
        }
    }
}
