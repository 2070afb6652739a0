// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of typed preference values, created from a {@link NodeDescription}. A key holds the
 * value put into it, or else the default of its definition. Listeners hear of every change of a
 * value, either of any key of a node or of one key.
 */
public class Preferences {

    private static Preferences globalInstance;

    public static Preferences getGlobalInstance() {
        return globalInstance;
    }

    public static void setGlobalInstance(Preferences preferences) {
        globalInstance = preferences;
    }

    private final NodeDescription description;
    private final Preferences parent;
    private final Map<String, Preferences> children = new LinkedHashMap<String, Preferences>();
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final List<PreferenceChangeListener> nodeListeners = new ArrayList<PreferenceChangeListener>();
    private final Map<String, List<PreferenceChangeListener>> keyListeners =
        new HashMap<String, List<PreferenceChangeListener>>();

    Preferences(NodeDescription description, Preferences parent) {
        this.description = description;
        this.parent = parent;
        for (NodeDescription child : description.getChildren())
            children.put(child.getName(), new Preferences(child, this));
    }

    public NodeDescription getMetaData() {
        return description;
    }

    public String name() {
        return description.getName();
    }

    /** The path of this node from the root, e.g. "/gui/general" ("/" for the root). */
    public String absolutePath() {
        if (parent == null)
            return "/";
        String parentPath = parent.absolutePath();
        return (parentPath.equals("/") ? "" : parentPath) + "/" + name();
    }

    public String[] childrenNames() {
        return children.keySet().toArray(new String[0]);
    }

    public String[] keys() {
        List<NodeDescription.Key> keys = description.getKeys();
        String[] names = new String[keys.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = keys.get(i).getName();
        return names;
    }

    /**
     * Returns the node at <code>path</code>: absolute ("/gui/general", from the root) or relative to
     * this node ("editor/misc"). A path to no defined node gives an IllegalArgumentException.
     */
    public Preferences node(String path) {
        Preferences node = this;
        if (path.startsWith("/"))
            while (node.parent != null)
                node = node.parent;
        for (String name : path.split("/")) {
            if (name.length() == 0)
                continue;
            Preferences child = node.children.get(name);
            if (child == null)
                throw new IllegalArgumentException("No preferences node " + path + " (at " + absolutePath() + ")");
            node = child;
        }
        return node;
    }

    /** The value of <code>key</code>: the one put, or else the default; null for an undefined key. */
    public Object get(String key) {
        if (values.containsKey(key))
            return values.get(key);
        NodeDescription.Key definition = description.getKey(key);
        return definition == null ? null : definition.getDefaultValue();
    }

    /** The boolean value of <code>key</code>, or <code>def</code> when it has none. */
    public boolean getBoolean(String key, boolean def) {
        Object value = get(key);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : def;
    }

    /**
     * Sets the value of a defined key (a value of the key's type, or its text form) and tells the
     * listeners when the value changes.
     */
    public void put(String key, Object value) {
        NodeDescription.Key definition = description.getKey(key);
        if (definition == null)
            throw new IllegalArgumentException("No preference " + key + " in " + absolutePath());
        Object newValue = definition.convert(value);
        Object oldValue = get(key);
        values.put(key, newValue);
        if (oldValue == null ? newValue != null : !oldValue.equals(newValue))
            fireChange(key);
    }

    /** True when <code>key</code> holds a value put into it (not its default). */
    public boolean isSet(String key) {
        return values.containsKey(key);
    }

    public void addPreferenceChangeListener(PreferenceChangeListener listener) {
        nodeListeners.add(listener);
    }

    public void removePreferenceChangeListener(PreferenceChangeListener listener) {
        nodeListeners.remove(listener);
    }

    public void addPreferenceChangeListener(String key, PreferenceChangeListener listener) {
        List<PreferenceChangeListener> listeners = keyListeners.get(key);
        if (listeners == null)
            keyListeners.put(key, listeners = new ArrayList<PreferenceChangeListener>());
        listeners.add(listener);
    }

    public void removePreferenceChangeListener(String key, PreferenceChangeListener listener) {
        List<PreferenceChangeListener> listeners = keyListeners.get(key);
        if (listeners != null)
            listeners.remove(listener);
    }

    private void fireChange(String key) {
        PreferenceChangeEvent event = new PreferenceChangeEvent(this, key);
        List<PreferenceChangeListener> all = new ArrayList<PreferenceChangeListener>(nodeListeners);
        if (keyListeners.containsKey(key))
            all.addAll(keyListeners.get(key));
        for (PreferenceChangeListener listener : all)
            listener.preferenceChange(event);
    }

    public String toString() {
        return absolutePath();
    }
}
