// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.JTextField;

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
            return parse(text);
        } catch (NumberFormatException ex) {
            if (strict)
                throw ex;
            return null;
        }
    }

    public void setValue(Number value) {
        setText(value == null ? "" : value.toString());
    }

    private Number parse(String text) {
        if (type == Long.class) return Long.valueOf(text);
        if (type == Integer.class) return Integer.valueOf(text);
        if (type == Short.class) return Short.valueOf(text);
        if (type == Byte.class) return Byte.valueOf(text);
        if (type == Double.class) return Double.valueOf(text);
        if (type == Float.class) return Float.valueOf(text);
        if (type == BigInteger.class) return new BigInteger(text);
        return new BigDecimal(text);
    }
}
