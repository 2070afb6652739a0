// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import torn.gui.NumericField;
import torn.util.NumberRange;
import torn.util.ValidationException;

/**
 * A Swing form of labelled fields. By default each field has its own line (label left, control
 * right); with a {@link FlowFormLayout} fields follow one another on a line until {@link #nextLine()}.
 * <p>
 * Field flags: {@link #PASSWORD} (a text field that hides what is typed) and {@link #READ_ONLY};
 * other bits are ignored. Defaults set by {@link #setDefaultProperty}: {@link #SELECT_ALL_WHEN_FOCUSED}
 * (Boolean), {@link #RIGHT_ALIGNED_NUMERIC_CONTROLS} (Boolean), {@link #TEXT_FIELD_CONTROL_STYLE}
 * (a ControlStyle applied to every text field with its flags), {@link #SIMPLE_DATE_CONTROL_PREFERRED_WIDTH}
 * (Integer, pixels).
 */
public class StandardForm implements Form {

    public static final int PASSWORD = 0x01;
    public static final int READ_ONLY = 0x20;

    public static final Object SELECT_ALL_WHEN_FOCUSED = "StandardForm.selectAllWhenFocused";
    public static final Object RIGHT_ALIGNED_NUMERIC_CONTROLS = "StandardForm.rightAlignedNumericControls";
    public static final Object TEXT_FIELD_CONTROL_STYLE = "StandardForm.textFieldControlStyle";
    public static final Object SIMPLE_DATE_CONTROL_PREFERRED_WIDTH = "StandardForm.simpleDateControlPreferredWidth";

    private static final Map<Object, Object> defaultProperties = new HashMap<Object, Object>();

    public static void setDefaultProperty(Object key, Object value) {
        defaultProperties.put(key, value);
    }

    private final boolean flow;
    private final JPanel fieldsPane = new JPanel(new GridBagLayout());
    private final JPanel pane = new JPanel(new BorderLayout());
    private JPanel line;
    private int row;

    private final Map<Object, FormField> fields = new LinkedHashMap<Object, FormField>();
    private final Map<Object, List<FieldValidator>> validators = new HashMap<Object, List<FieldValidator>>();
    private final List<FormListener> listeners = new ArrayList<FormListener>();
    private JLabel lastLabel;
    private FormField lastField;
    private int updating;

    public StandardForm() {
        this(null);
    }

    public StandardForm(FlowFormLayout layout) {
        this.flow = layout != null;
        pane.add(fieldsPane, BorderLayout.NORTH);
        pane.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // a form shown anew presents the data of all its fields at once
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && pane.isShowing())
                    fireDataChanged(FormEvent.ALL_FIELDS, false);
            }
        });
    }

    // ------------------------------------------------------------------ Form

    public JComponent getPane() {
        return pane;
    }

    public Object getField(Object fieldId) {
        FormField field = field(fieldId);
        return field.getMethod == null ? field.getContents() : field.getMethod.get(field);
    }

    public void setField(Object fieldId, Object value) {
        FormField field = field(fieldId);
        updating++;
        try {
            if (field.setMethod == null)
                field.setContents(value);
            else
                field.setMethod.set(field, value);
        } finally {
            updating--;
        }
        fireDataChanged(fieldId, false);
    }

    public Object[] getFieldIds() {
        return fields.keySet().toArray();
    }

    public void validateContents() throws ValidationException {
        for (FormField field : fields.values()) {
            try {
                field.check();
                List<FieldValidator> list = validators.get(field.getId());
                if (list != null)
                    for (FieldValidator validator : list)
                        validator.validate(field);
            } catch (FieldValidationException ex) {
                field.focus();
                throw ex;
            }
        }
    }

    public void addFormListener(FormListener listener) {
        listeners.add(listener);
    }

    public void addFieldValidator(String fieldId, FieldValidator validator) {
        field(fieldId);
        List<FieldValidator> list = validators.get(fieldId);
        if (list == null)
            validators.put(fieldId, list = new ArrayList<FieldValidator>());
        list.add(validator);
    }

    /** The field's value is what <code>method</code> makes of its control's (getField). */
    public void setFieldGetMethod(String fieldId, FieldGetMethod method) {
        field(fieldId).getMethod = method;
    }

    /** The field's control is set by <code>method</code> (setField). */
    public void setFieldSetMethod(String fieldId, FieldSetMethod method) {
        field(fieldId).setMethod = method;
    }

    /** The least, preferred and greatest widths of the field's control. */
    public void setControlWidthPreferences(String fieldId, int min, int preferred, int max) {
        Component control = field(fieldId).getComponent();
        int height = control.getPreferredSize().height;
        control.setMinimumSize(new Dimension(min, height));
        control.setPreferredSize(new Dimension(preferred, height));
        control.setMaximumSize(new Dimension(max, height));
    }

    private FormField field(Object fieldId) {
        FormField field = fields.get(fieldId);
        if (field == null)
            throw new IllegalArgumentException("No such form field: " + fieldId);
        return field;
    }

    private void fireDataChanged(Object fieldId, boolean userAction) {
        FormEvent event = new FormEvent(this, fieldId, userAction);
        for (FormListener listener : new ArrayList<FormListener>(listeners))
            listener.dataChanged(event);
    }

    /** Reports a change made by the user in a control (not while the program sets a field). */
    private void userChanged(Object fieldId) {
        if (updating == 0)
            fireDataChanged(fieldId, true);
    }

    // ------------------------------------------------------------------ layout

    /** Ends the current line of a flow form; the next field starts a new line. */
    public void nextLine() {
        line = null;
    }

    /** Adds a horizontal separator line across the form. */
    public void addBevelSeparator() {
        line = null;
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(6, 2, 6, 2);
        fieldsPane.add(new JSeparator(), c);
    }

    /** Makes the label of the field added last a hyperlink that calls <code>listener</code> when clicked. */
    public void createLabelAsHyperlink(final ActionListener listener) {
        final JLabel label = lastLabel;
        if (label == null)
            throw new IllegalStateException("The last field has no label");
        final Object fieldId = lastField.getId();
        label.setText("<html><u>" + label.getText() + "</u></html>");
        label.setForeground(Color.blue);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                listener.actionPerformed(new ActionEvent(label, ActionEvent.ACTION_PERFORMED, String.valueOf(fieldId)));
            }
        });
    }

    private void addField(FormField field) {
        if (fields.containsKey(field.getId()))
            throw new IllegalArgumentException("Duplicate form field: " + field.getId());
        fields.put(field.getId(), field);
        lastField = field;
        lastLabel = null;
        Component control = field.getComponent();
        if (control != null) {
            String text = field.getLabel();
            JLabel label = text == null || text.length() == 0 ? null : new JLabel(text);
            if (label != null)
                label.setLabelFor(control);
            lastLabel = label;
            if (flow)
                addToLine(label, control);
            else
                addRow(label, control);
        }
        FormEvent event = new FormEvent(this, field.getId(), false);
        for (FormListener listener : new ArrayList<FormListener>(listeners))
            listener.fieldAdded(event);
    }

    private void addRow(JLabel label, Component control) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row++;
        c.insets = new Insets(2, 2, 2, 6);
        c.anchor = control instanceof JScrollPane ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        if (label != null)
            fieldsPane.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 2, 2, 2);
        fieldsPane.add(control, c);
    }

    private void addToLine(JLabel label, Component control) {
        if (line == null) {
            line = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = row++;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            fieldsPane.add(line, c);
        }
        if (label != null)
            line.add(label);
        line.add(control);
    }

    // ------------------------------------------------------------------ fields

    public void addStringField(String fieldId, String label) {
        addStringField(fieldId, label, 0);
    }

    public void addStringField(String fieldId, String label, int flags) {
        JTextField control = (flags & PASSWORD) != 0 ? new JPasswordField(20) : new JTextField(20);
        addField(new TextField(fieldId, label, setupTextField(fieldId, control, flags)));
    }

    /** A text field that also offers the items of <code>suggestions</code> in a drop-down list. */
    public void addStringField(String fieldId, String label, ListModel suggestions, ListCellRenderer renderer,
                               int flags) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (int i = 0; i < suggestions.getSize(); i++)
            model.addElement(suggestions.getElementAt(i));
        JComboBox combo = new JComboBox(model);
        combo.setEditable((flags & READ_ONLY) == 0);
        combo.setEnabled((flags & READ_ONLY) == 0);
        if (renderer != null)
            combo.setRenderer(renderer);
        combo.setSelectedItem(null);
        JTextComponent editor = (JTextComponent) combo.getEditor().getEditorComponent();
        notifyChanges(fieldId, editor);
        addField(new SuggestionField(fieldId, label, combo, editor));
    }

    public void addTextAreaField(String fieldId, String label, int rows) {
        addTextAreaField(fieldId, label, rows, 0);
    }

    public void addTextAreaField(String fieldId, String label, int rows, int flags) {
        JTextArea area = new JTextArea(rows, 30);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable((flags & READ_ONLY) == 0);
        notifyChanges(fieldId, area);
        final JScrollPane scroll = new JScrollPane(area);
        scroll.setMinimumSize(new Dimension(60, scroll.getPreferredSize().height));
        addField(new TextField(fieldId, label, area) {

            public Component getComponent() {
                return scroll;
            }
        });
    }

    public void addYesNoField(String fieldId, String label) {
        final JCheckBox box = new JCheckBox();
        box.addActionListener(userChangeOf(fieldId));
        addField(new FormField(fieldId, label) {
            public Component getComponent() {
                return box;
            }

            public Object getContents() {
                return Boolean.valueOf(box.isSelected());
            }

            public void setContents(Object value) {
                box.setSelected(Boolean.TRUE.equals(value));
            }
        });
    }

    /** A field whose value is the item chosen from <code>model</code>. */
    public void addChoiceField(String fieldId, String label, final ComboBoxModel model) {
        final JComboBox combo = new JComboBox(model);
        combo.addActionListener(userChangeOf(fieldId));
        addField(new FormField(fieldId, label) {
            public Component getComponent() {
                return combo;
            }

            public Object getContents() {
                return model.getSelectedItem();
            }

            public void setContents(Object value) {
                combo.setSelectedItem(value);
            }
        });
    }

    /** A field holding a number of class <code>type</code>, within <code>range</code> (null: any). */
    public void addNumericField(String fieldId, final String label, Class<? extends Number> type,
                                final NumberRange range, int flags) {
        final NumericField control = new NumericField(type, flags);
        if (Boolean.TRUE.equals(defaultProperties.get(RIGHT_ALIGNED_NUMERIC_CONTROLS)))
            control.setHorizontalAlignment(JTextField.RIGHT);
        setupTextField(fieldId, control, flags);
        addField(new FormField(fieldId, label) {
            public Component getComponent() {
                return control;
            }

            public Object getContents() {
                return control.getValue(false);
            }

            public void setContents(Object value) {
                control.setValue((Number) value);
            }

            void check() throws FieldValidationException {
                Number value;
                try {
                    value = control.getValue(true);
                } catch (NumberFormatException ex) {
                    throw new FieldValidationException("Field \"" + label + "\" must hold a number.");
                }
                if (value != null && range != null && !range.contains(value))
                    throw new FieldValidationException("Field \"" + label + "\" must lie in " + range + ".");
            }
        });
    }

    /** A field holding a moment written in <code>format</code>; its value is a java.sql.Timestamp. */
    public void addTimestampField(String fieldId, final String label, final DateFormat format) {
        final JTextField control = new JTextField(16);
        Object width = defaultProperties.get(SIMPLE_DATE_CONTROL_PREFERRED_WIDTH);
        if (width instanceof Integer)
            control.setPreferredSize(new Dimension((Integer) width, control.getPreferredSize().height));
        setupTextField(fieldId, control, 0);
        addField(new FormField(fieldId, label) {
            public Component getComponent() {
                return control;
            }

            public Object getContents() {
                try {
                    return parse();
                } catch (ParseException ex) {
                    return null;
                }
            }

            public void setContents(Object value) {
                control.setText(value == null ? "" : format.format((Date) value));
            }

            void check() throws FieldValidationException {
                try {
                    parse();
                } catch (ParseException ex) {
                    throw new FieldValidationException("Field \"" + label + "\" must hold a date such as "
                        + format.format(new Date()) + ".");
                }
            }

            private Timestamp parse() throws ParseException {
                String text = control.getText().trim();
                return text.length() == 0 ? null : new Timestamp(format.parse(text).getTime());
            }
        });
    }

    /** A field with no control, holding a value set by the program. */
    public void addInvisibleField(String fieldId) {
        addField(new FormField(fieldId, fieldId) {
            private Object value;

            public Component getComponent() {
                return null;
            }

            public Object getContents() {
                return value;
            }

            public void setContents(Object value) {
                this.value = value;
            }
        });
    }

    // ------------------------------------------------------------------ controls

    private JTextField setupTextField(Object fieldId, final JTextField control, int flags) {
        control.setEditable((flags & READ_ONLY) == 0);
        if (Boolean.TRUE.equals(defaultProperties.get(SELECT_ALL_WHEN_FOCUSED)))
            control.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    control.selectAll();
                }
            });
        ControlStyle style = (ControlStyle) defaultProperties.get(TEXT_FIELD_CONTROL_STYLE);
        if (style != null)
            style.setupComponent(control, flags);
        notifyChanges(fieldId, control);
        return control;
    }

    private void notifyChanges(final Object fieldId, JTextComponent control) {
        control.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                userChanged(fieldId);
            }

            public void removeUpdate(DocumentEvent e) {
                userChanged(fieldId);
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    private ActionListener userChangeOf(final Object fieldId) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                userChanged(fieldId);
            }
        };
    }

    /** A text control (shown as it is, or inside another component); an empty text is null. */
    private static class TextField extends FormField {

        final JTextComponent control;

        TextField(Object fieldId, String label, JTextComponent control) {
            super(fieldId, label);
            this.control = control;
        }

        public Component getComponent() {
            return control;
        }

        public Object getContents() {
            String text = control.getText();
            return text.length() == 0 ? null : text;
        }

        public void setContents(Object value) {
            control.setText(value == null ? "" : value.toString());
        }

        void focus() {
            control.requestFocusInWindow();
        }
    }

    /** An editable drop-down list: the value is the text in its editor. */
    private static final class SuggestionField extends TextField {

        private final JComboBox combo;

        SuggestionField(Object fieldId, String label, JComboBox combo, JTextComponent editor) {
            super(fieldId, label, editor);
            this.combo = combo;
        }

        public Component getComponent() {
            return combo;
        }
    }
}
