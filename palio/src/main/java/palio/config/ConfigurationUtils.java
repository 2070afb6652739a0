/*
 * Static helpers for reading XML configuration through DOM: loading a file into a normalized
 * document, picking elements by tag name, turning child elements into Properties, reading
 * attributes and testing string values. One DocumentBuilder is created on the first load and
 * reused for later files.
 */
package palio.config;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigurationUtils {
	/**
	 * Built on the first call to loadDocumentFromFile and reused afterwards.
	 */
	private static DocumentBuilder documentBuilderCache = null;

	public static Element getElement(Element parentElement, String name) {
		// getElementsByTagName searches all descendants, not only direct children, in document
		// order; the first Element found is returned, or null when none matches.
		final NodeList nodeList = parentElement.getElementsByTagName(name);
		final int len = nodeList.getLength();
		Node n;
		for(int i = 0; i < len; i++) {
			if((n = nodeList.item(i)) instanceof Element) {
				return (Element)n;
			}
		}
		return null;
	}

	/**
	 * Returns null for a null parent and when no element matches, so callers must check for null
	 * before iterating.
	 */
	public static Iterator getElements(Element parentElement, String name) {
		if(parentElement != null) {
			final LinkedList<Node> nodes = new LinkedList<Node>();
			final NodeList nodeList = parentElement.getElementsByTagName(name);
			Node n;
			if(nodeList.getLength() > 0) {
				for(int i = 0, len = nodeList.getLength(); i < len; i++) {
					if((n = nodeList.item(i)) instanceof Element) {
						nodes.add(n);
					}
				}
				return nodes.iterator();
			}
		}
		return null;
	}

	public static Properties getProperties(Element parentElement) {
		final NodeList nodeList = parentElement.getChildNodes();
		Node n;
		final int len = nodeList.getLength();
		// Null only when the element has no child nodes at all; otherwise the result may still be
		// empty.
		if(len == 0) return null;

		final Properties properties = new Properties();

		for(int i = 0; i < len; i++) {
			if((n = nodeList.item(i)) instanceof Element) {
				try {
					// Takes each child element's first child value, e.g. <port>80</port> gives
					// port=80; an element with no child or a null value throws
					// NullPointerException, which is caught so that entry is skipped.
					properties.put(n.getNodeName(), n.getFirstChild().getNodeValue());
				} catch(NullPointerException e) {
				}
			}
		}
		return properties;
	}

	/**
	 * Overwrites the given array in place: each attribute name is replaced by its value, which DOM
	 * gives as an empty string when absent, and every entry becomes null for a null element.
	 */
	public static String[] getAttribiutes(Element element, String[] names) {
		if(element != null) {
			for(int i = 0; i < names.length; i++) {
				names[i] = element.getAttribute(names[i]);
			}
		} else {
			for(int i = 0; i < names.length; i++) {
				names[i] = null;
			}
		}
		return names;
	}

	public static boolean isFilled(String string) {
		return string != null && ! string.equals("");
	}

	public static boolean parseBoolean(String string) {
		// Case-insensitive; anything other than "true", including null, is false.
		return string != null && string.equalsIgnoreCase("true");
	}

	public static Properties createPropertiesForService(Element element, String className) {
		final Properties props = new Properties();
		props.put("class", className);
		// Only the port attribute is copied, and only when present.
		if(element.hasAttribute("port")) {
			props.put("port", element.getAttribute("port"));
		}
		return props;
	}

	public static Document loadDocumentFromFile(File file) throws SAXException, IOException, ParserConfigurationException {
		if(documentBuilderCache == null) {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities are resolved while reading configuration files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			documentBuilderCache = factory.newDocumentBuilder();
		}
		final Document doc = documentBuilderCache.parse(file);
		// Merges adjacent text nodes so getProperties sees each value as a single first child.
		doc.getDocumentElement().normalize();
		return doc;
	}

	public static FilenameFilter endsWithFilter(final String suffix) {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(suffix);
			}
		};
	}
}
