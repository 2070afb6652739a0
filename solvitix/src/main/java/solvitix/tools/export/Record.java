package solvitix.tools.export;

import java.util.LinkedHashMap;
import java.util.Map;

/** A record of an export file: its type (a pool: "objects", "sticky notes") and its fields' texts. */
public class Record {

    private final String type;
    /**
     * Insertion order is kept, so fields are written in the order they were set. Setting an
     * existing name replaces its value in place.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public Record(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getFieldValue(String name) {
        return fields.get(name);
    }

    /** Sets the field (a null value leaves it out). */
    public void setFieldValue(String name, Object value) {
        // Non-null values are stored as their toString text.
        if (value != null)
            fields.put(name, value.toString());
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, String> getFields() {
        return fields;
    }
}
