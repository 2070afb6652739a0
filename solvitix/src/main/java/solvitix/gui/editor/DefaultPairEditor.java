/*
 * Shows the objects linked through a pool of pairs to the object selected in a master selector,
 * with actions to add and remove pairs. The master's selection filters a pair set model, and a
 * list shows the otherRef side of those pairs. Adding and removing both turn the other object and
 * the master's current selection into a pair id; adding first has the user pick that object in a
 * form.
 */
package solvitix.gui.editor;

import java.awt.Container;

import javax.swing.Action;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Shared;

import palio.application.util.ActionBuilder;

import torn.gui.form.FieldValidators;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.AccessedSetModel2;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.Function;

/**
 * The objects of the other side of a pair pool paired with the object selected in the master selector:
 * a pair is added (the other object chosen in a form) and removed.
 */
public class DefaultPairEditor {
    private final PalioEnvironment environment;
    private final PairPool pool;
    private final String otherRef;
    private final String masterRef;
    private final Selector master;
    private final Selector selector;

    public DefaultPairEditor(final String title, PalioEnvironment environment, String pairPool, String otherRef,
                             String masterRef, Selector master) {
        this.environment = environment;
        this.pool = (PairPool) environment.pool(pairPool);
        this.otherRef = otherRef;
        this.masterRef = masterRef;
        this.master = master;
        // The pair model starts with a query matching nothing, so the list is empty until a master
        // object is selected.
        final SimpleSetModel pairs = new SimpleSetModel(environment.context(), Queries.none(pool));
        master.addObjectSelectionListener(new SelectedObjectListener() {
            public void selectedObjectChanged(Object previous, Object next) {
                // Only an object id selects pairs, namely those whose masterRef references it; a
                // null or any other selection empties the list.
                if (next instanceof OmeaObjectId)
                    pairs.setFilter(Queries.refAccess(OmeaFunctions.path(pool, DefaultPairEditor.this.masterRef), (OmeaObjectId) next));
                else
                    pairs.setEmptyFilter();
            }
        });
        // The list shows each pair through its otherRef reference, so its items are the other
        // side's objects, not the pairs.
        final ListSelector list = GenericComponents.createDefaultListSelector(environment,
            (ObjectSetModel) new AccessedSetModel2(pairs, otherRef), false);
        list.setMultipleSelectionEnabled(true);
        final DefaultActionLocale locale = new DefaultActionLocale(pairPool);
        Action addAction = ActionBuilder.action_create(list, new Function(0) {
            public Object invoke() {
                addPair(locale.creation(), title, list);
                return null;
            }
        }, locale);
        // Adding needs a master object to pair with, so the action is enabled only while the
        // master has a selection.
        ActionBuilder.enableWhenItemSelected(master, addAction);
        // Removal maps each selected other object to its pair id, so the ids passed on are those
        // of the pairs, not of the listed objects.
        Action removeAction = ActionBuilder.action_delete_selected(list, environment, locale, new Function(1) {
            public Object invoke(Object other) {
                return pairId(other);
            }
        });
        selector = MenuFactory.appendSmallTopMenu(list, title, new Object[] { addAction, removeAction }, null);
    }

    public Container getPane() {
        return selector.getPane();
    }

    /** The pairs of the master as a selector (of the other side's objects). */
    public Selector getSelector() {
        return selector;
    }

    /** The id of the pair of the master's selected object with the other object. */
    private OmeaObjectId pairId(Object other) {
        // The master's selection is read at call time, so the id follows whatever is selected when
        // the action runs.
        OmeaObjectId masterId = (OmeaObjectId) master.getSelectedItem();
        // The master is given first only when masterRef points at the left pool. For a master A
        // and an other object B this yields either getObjectId(A, B) or getObjectId(B, A).
        return pool.getReferencedPool(masterRef) == pool.getLeftPool()
            ? pool.getObjectId(masterId, (OmeaObjectId) other) : pool.getObjectId((OmeaObjectId) other, masterId);
    }

    /** Shows a form choosing the other object, whose OK pairs it with the master's selected object. */
    private void addPair(String frameTitle, String label, final Selector list) {
        final StandardForm form = new StandardForm();
        Shared.addChoiceField(environment, form, otherRef, label, pool.getReferencedPool(otherRef).getId(), true);
        // The not-null check keeps the OK handler from building a pair id with a null other
        // object.
        form.addFieldValidator(otherRef, FieldValidators.notNull());
        ActionBuilder.showFormFrame(frameTitle, form, list.getPane(), new Function(0) {
            public Object invoke() {
                return Boolean.valueOf(ActionBuilder.create(list, environment, Queries.is(pairId(form.getField(otherRef))), null, form));
            }
        });
    }
}
