// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

/** A key/value pair, e.g. an Action property such as ("SmallIcon", icon) or ("AcceleratorKey", keyStroke). */
public class Property {

    private final String key;
    private final Object value;

    public Property(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
