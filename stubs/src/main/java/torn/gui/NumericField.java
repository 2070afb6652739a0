// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import java.text.ParseException;

import javax.swing.JTextField;

import torn.util.FormatHandlers;

/**
 * A text field holding a number of a given class (Long, Integer, Short, Byte, Double, Float,
 * BigInteger, BigDecimal). The flags are those of StandardForm fields; none changes this field.
 */
public class NumericField extends JTextField {

    private final Class<? extends Number> type;

    public NumericField(Class<? extends Number> type, int flags) {
        super(10);
        this.type = type;
    }

    /**
     * Returns the number in the field, or null when it is empty. Text that is not a number of the
     * field's class gives null, or a NumberFormatException when <code>strict</code>.
     */
    public Number getValue(boolean strict) {
        String text = getText().trim();
        if (text.length() == 0)
            return null;
        try {
            return (Number) FormatHandlers.formatHandlerForClass(type).parse(text);
        } catch (ParseException ex) {
            if (strict)
                throw new NumberFormatException(ex.getMessage());
            return null;
        }
    }

    public void setValue(Number value) {
        setText(value == null ? "" : value.toString());
    }
}
