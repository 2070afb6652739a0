// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition of a preferences node: its name, its keys (each with a type and a default value)
 * and its child nodes. A tree of definitions is read by {@link PreferencesExchanger}.
 */
public class NodeDescription {

    /** The value types a key may have. */
    public static final String[] TYPES = { "string", "boolean", "int", "long", "double" };

    private final String name;
    private final Map<String, Key> keys = new LinkedHashMap<String, Key>();
    private final List<NodeDescription> children = new ArrayList<NodeDescription>();

    NodeDescription(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void addKey(Key key) {
        keys.put(key.getName(), key);
    }

    public Key getKey(String name) {
        return keys.get(name);
    }

    public List<Key> getKeys() {
        return Collections.unmodifiableList(new ArrayList<Key>(keys.values()));
    }

    void addChild(NodeDescription child) {
        children.add(child);
    }

    public List<NodeDescription> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** Creates a tree of preferences nodes, holding the default values, from this definition. */
    public Preferences createPreferences() {
        return new Preferences(this, null);
    }

    public String toString() {
        return name;
    }

    /** A key of a node: its name, type (one of {@link NodeDescription#TYPES}) and default value. */
    public static class Key {

        private final String name;
        private final String type;
        private final Object defaultValue;

        /** {@code type} is one of {@link NodeDescription#TYPES} (PreferencesExchanger sees to that). */
        Key(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue == null ? null : parse(defaultValue);
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /** Converts the text form of a value to this key's type (IllegalArgumentException when it is not one). */
        Object parse(String text) {
            if (type.equals("boolean")) {
                if (!text.equals("true") && !text.equals("false"))
                    throw new IllegalArgumentException("Not a boolean: " + text);
                return Boolean.valueOf(text);
            }
            if (type.equals("int"))
                return Integer.valueOf(text.trim());
            if (type.equals("long"))
                return Long.valueOf(text.trim());
            if (type.equals("double"))
                return Double.valueOf(text.trim());
            return text;
        }

        /** Returns <code>value</code> as this key's type: a value of the type, or its text form. */
        Object convert(Object value) {
            if (value == null || value.getClass() == javaType())
                return value;
            if (value instanceof String)
                return parse((String) value);
            throw new IllegalArgumentException("Preference " + name + " holds a " + type + ", not " + value);
        }

        private Class<?> javaType() {
            if (type.equals("boolean")) return Boolean.class;
            if (type.equals("int")) return Integer.class;
            if (type.equals("long")) return Long.class;
            if (type.equals("double")) return Double.class;
            return String.class;
        }
    }
}
