/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.swing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The columns of an object table: the content slot each shows, its title and widths. */
public class ColumnsConfiguration {
    private final List<Column> columns;

    public ColumnsConfiguration(Column[] columns) {
        this.columns = new ArrayList<Column>(Arrays.asList(columns));
    }

    public void insertColumn(int index, Column column) {
        columns.add(index, column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }

    /** A column: the slot shown, the title, and the minimum, preferred and maximum widths (-1: Swing's). */
    public static class Column {
        private final String id;
        private final String title;
        private final int minWidth;
        private final int preferredWidth;
        private final int maxWidth;

        public Column(String id, String title) {
            this(id, title, -1, -1, -1);
        }

        public Column(String id, String title, int minWidth, int preferredWidth, int maxWidth) {
            this.id = id;
            this.title = title;
            this.minWidth = minWidth;
            this.preferredWidth = preferredWidth;
            this.maxWidth = maxWidth;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getMinWidth() {
            return minWidth;
        }

        public int getPreferredWidth() {
            return preferredWidth;
        }

        public int getMaxWidth() {
            return maxWidth;
        }
    }
}
