/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.server.sql;

/**
 * Adds to the SQL of a table mapping: a condition on the rows read, extra columns written, and the value
 * written for a slot ({@link #GET_DEFAULT_VALUE}: the object's value; {@link #DONT_WRITE_SLOT}: none).
 */
public interface SQLTableExtension {
    Object DONT_WRITE_SLOT = new String("DONT_WRITE_SLOT");
    Object GET_DEFAULT_VALUE = new String("GET_DEFAULT_VALUE");

    /** An SQL condition the rows of the pool meet, or null. */
    String getFilter();

    /** Extra {columns, values} (SQL lists) written on insert, or null. */
    String[] getInsert();

    /** An extra SQL assignment list written on update, or null. */
    String getUpdate();

    Object getValueForInsert(String slot);

    Object getValueForUpdate(String slot);
}
