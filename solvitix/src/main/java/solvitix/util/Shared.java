/*
 * Builds the combo-box field that type classes use to pick an object from a pool. addChoiceField
 * reads the pool's objects from the environment, orders them by their content's "title" slot,
 * wraps them in a ChoiceModel and adds that model to the form. It then searches the form's
 * components for the combo box showing that model so the combo box gets the renderer of the same
 * content.
 */
package solvitix.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import solvitix.project.PalioEnvironment;

import torn.gui.form.StandardForm;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.swing.SwingModels;

/**
 * Form parts shared by the modules.
 */
public class Shared {

    /**
     * Adds a field choosing an object of the pool (its value is the object's id), shown by the content
     * the environment makes for the pool; a field that is not required may be left empty.
     */
    public static void addChoiceField(PalioEnvironment environment, StandardForm form, String id, String label,
                                      String poolName, boolean required) {
        OmeaObjectSetModel items = environment.all(poolName);
        OmeaContentModel content = environment.createDefaultContent(items, false);
        SetBasedListModel list = new SetBasedListModel(items, content.extractSlot("title"), Comparators.default_ascending);
        // The empty entry is added exactly when the field is not required, so only then can it be
        // left without a choice.
        ChoiceModel model = new ChoiceModel(SwingModels.createList(list, content), !required);
        form.addChoiceField(id, label, model);
        // The form creates the combo box itself, so it is found by model identity; if none is
        // found, the combo keeps its default renderer.
        JComboBox combo = findCombo(form.getPane(), model);
        if (combo != null)
            combo.setRenderer(SwingModels.createListRenderer(new ObjectContentModel[] { content }));
    }

    /**
     * Depth-first search of the component tree that returns the first combo box whose model is
     * this exact instance, or null.
     */
    private static JComboBox findCombo(Container container, ComboBoxModel model) {
        for (Component component : container.getComponents()) {
            if (component instanceof JComboBox && ((JComboBox) component).getModel() == model)
                return (JComboBox) component;
            if (component instanceof Container) {
                JComboBox combo = findCombo((Container) component, model);
                if (combo != null)
                    return combo;
            }
        }
        return null;
    }

    /** The items of a list model (after an empty item when the choice may be empty) and the chosen one. */
    static class ChoiceModel extends AbstractListModel implements ComboBoxModel, ListDataListener {
        private final ListModel items;
        /**
         * offset is 1 with the leading empty entry and 0 without it, and every index of the
         * wrapped list is shifted by it. Example: three objects with the empty entry give size 4,
         * index 0 is null and index 2 is the wrapped list's index 1.
         */
        private final int offset;
        private Object selected;

        ChoiceModel(ListModel items, boolean withEmpty) {
            this.items = items;
            this.offset = withEmpty ? 1 : 0;
            // The model listens to the wrapped list so that list's changes reach the combo box
            // with shifted indexes.
            items.addListDataListener(this);
        }

        public int getSize() {
            return items.getSize() + offset;
        }

        public Object getElementAt(int index) {
            return index < offset ? null : items.getElementAt(index - offset);
        }

        public void setSelectedItem(Object item) {
            selected = item;
            // The range -1 to -1 reports a selection change without a changed element, as
            // DefaultComboBoxModel does.
            fireContentsChanged(this, -1, -1);
        }

        public Object getSelectedItem() {
            return selected;
        }

        public void intervalAdded(ListDataEvent e) {
            // Ranges are shifted so they index this model; with the empty entry, an object added
            // at wrapped index 0 is reported at index 1.
            fireIntervalAdded(this, e.getIndex0() + offset, e.getIndex1() + offset);
        }

        public void intervalRemoved(ListDataEvent e) {
            fireIntervalRemoved(this, e.getIndex0() + offset, e.getIndex1() + offset);
        }

        public void contentsChanged(ListDataEvent e) {
            fireContentsChanged(this, Math.max(-1, e.getIndex0() + offset), Math.max(-1, e.getIndex1() + offset));
        }
    }
}
