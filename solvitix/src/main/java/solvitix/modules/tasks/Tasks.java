/*
 * Builds the Swing pieces for managing "tasks" objects: a task table filtered by the group picked
 * in a separate group selector, an entity editor, and the form that the editor and the create and
 * edit actions share. The table's set model listens to the group selector and swaps its query
 * filter, so the table follows group selection, and new tasks take the selected group. Two toolbar
 * actions call the "palio.scheduler" service over the session connection to show a task's thread
 * state or to stop it. The form keeps a hidden millisecond "period" field in step with a visible
 * amount and unit through a listener with reentry guards.
 */
package solvitix.modules.tasks;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.OmeaType;
import solvitix.util.Shared;

import palio.application.editors.Editors;
import palio.application.gui.CommonTable;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataFormats;
import palio.application.util.Messages;
import palio.application.util.OmeaObjectSetup;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.DataModels;
import torn.gui.ExtendedAction;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.util.NumberRange;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Binds task models and forms to the environment's context and its "tasks" pool; each instance
 * builds its content model and action locale on first use and then reuses them.
 */
public class Tasks extends OmeaType {

    public static final String TYPE = "tasks";

    private final PalioEnvironment environment;

    public Tasks(PalioEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public OmeaContext context() {
        return environment.context();
    }

    @Override
    public SimplePool pool() {
        // The cast expects the environment to hold a SimplePool for TYPE; the view-state and stop
        // actions also rely on its ids being SimplePool.Id with Long keys.
        return (SimplePool) environment.pool(TYPE);
    }

    /**
     * Defines the display slots for the table and the transfer model: a fixed task icon, the
     * object key as id, and the name and description attributes as title and hint.
     */
    private ObjectContentModel<OmeaObjectId> createContent() {
        DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
        OmeaToObjectFunctionConverter2 builder = Functions.converter(space(), context());
        content.add("icon", PalioEnvironment.icon_task);
        content.add("id", builder.key());
        content.add("title", builder.attribute("name"));
        content.add("hint", builder.attribute("description"));
        return content;
    }

    private ObjectContentModel<OmeaObjectId> content = null;

    /**
     * Built once and reused, so the list, the table and the transfer model all read the same
     * content instance.
     */
    public ObjectContentModel<OmeaObjectId> getContent() {
        if (content == null)
            content = createContent();
        return content;
    }

    /**
     * Starts with a query that matches nothing, so the set stays empty until the group selector
     * reports its first change.
     */
    private OmeaObjectSetModel createFilteredModel(Selector groupSelector) {
        final SimpleSetModel model = new SimpleSetModel(context(), Queries.<OmeaObjectId>none(pool()));
        groupSelector.addObjectSelectionListener(new SelectedObjectListener() {
            @Override
            public void selectedObjectChanged(Object oldValue, Object newValue) {
                // A selected group narrows the set to tasks whose group reference is that id; a
                // cleared selection switches to tasks whose group slot is null, not to all tasks.
                model.setFilter(
                        newValue != null ? Queries.refAccess(pool(), "group", (OmeaObjectId) newValue) : Queries.<OmeaObjectId>accessNull(pool(), "group")
                );
            }
        });
        return model;
    }

    /**
     * Assembles the task pane: a group-filtered set, a list sorted by title, a two-column table,
     * transfer support, a header with a refresh button and a context menu, and finally the toolbar
     * of task actions on the header's west side.
     */
    private Selector createFilteredSelector(final Selector groupSelector) {
        OmeaObjectSetModel set = createFilteredModel(groupSelector);
        ObjectContentModel content = getContent();
        // Rows are ordered by the title slot, which is the name attribute, not by id.
        ObjectListModel list = new SetBasedListModel(set, content.extractSlot("title"), Comparators.default_ascending);
        ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[]{
                new ColumnsConfiguration.Column("id", "ID", 20, 40, 60),
                new ColumnsConfiguration.Column("title", CommonsLanguage.getText("generics.name"))});
        CommonTable jTable = new CommonTable(list, content, columns);
        // Lets transfers on the scroll pane resolve rows to task objects; transfer errors are
        // reported through Messages further down.
        ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(list, content);

        JLabel header = new JLabel(Language.getText("tasks.title"));
        header.setHorizontalAlignment(JLabel.CENTER);
        final JPanel top = Swing.borderHorizontal(2,
                null, header, Swing.staticToolbar(
                new Object[]{ActionBuilder.defaultRefreshAction(set)}));
        top.setPreferredSize(new Dimension(26, 26));

        final TableSelector selector = new TableSelector(jTable, Swing.borderVertical(2, top,
                new ObjectTransferBorder(new JScrollPane(jTable), allTransfers), null), list, set);

        // One popup is built on first request and reused for every row; it holds only the
        // element-history item for the selected task.
        jTable.addMouseListener(new MenuFactory.TableMenuHandler(selector, list) {
            private JPopupMenu genericElementMenu = null;

            @Override
            protected JPopupMenu createMenuForObject(Object object) {
                if (genericElementMenu == null) {
                    genericElementMenu = new JPopupMenu();
                    genericElementMenu.add(GenericComponents.createShowElementHistoryMenuItem(selector));
                }
                return genericElementMenu;
            }
        });
        Messages.showTransferErrors(selector.getPane(), allTransfers);

        selector.setAutoSelectionEnabled(false);

        // The factory calls createForm by its name, so renaming that public method or changing its
        // signature breaks the create and edit actions at run time rather than at compile time.
        Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createForm"), false);

        Action deleteAction = ActionBuilder.action_delete_selected(selector, environment, actionLocale());
        // The setup hook sets the new task's group reference to the currently selected group; with
        // none selected it stores null, which matches the null-group filter shown when no group is
        // selected.
        Action createAction = ActionBuilder.action_create_form(selector, Tasks.TYPE, environment, formFactory, new OmeaObjectSetup() {
            @Override
            public void performAction(OmeaObject object) throws OmeaException {
                object.setReference("group", (OmeaObjectId) groupSelector.getSelectedItem());
            }
        }, actionLocale());
        Action editAction = ActionBuilder.action_edit_form(selector, Tasks.TYPE, environment, formFactory, actionLocale());

        // Local classes so they can capture selector and environment; each action stays disabled
        // until a task row is selected.
        class ViewStateAction extends ExtendedAction {
            public ViewStateAction() {
                super(
                        Language.getText("tasks.view-state"),
                        new Property(Action.SHORT_DESCRIPTION, Language.getText("tasks.view-state-description")),
                        new Property("MenuItemIcon", ResourceManager.getIcon("cool/snapshot.gif")),
                        new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/snapshot.gif"))
                );
                ActionBuilder.enableWhenItemSelected(selector, this);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Object item = selector.getSelectedItem();
                    if (item == null)
                        return;
                    // The scheduler is sent the Long key inside the SimplePool.Id, not the id
                    // object itself.
                    Long ID = (Long) ((SimplePool.Id) item).getKey();
                    Session session = (Session) environment.getSession();
                    // Synchronous GET_STATE call; the reply is a Throwable, null, or an Object[]
                    // holding the thread state and then the stack trace.
                    Object result = CallCases.query(session.getConnection(), "palio.scheduler", new Object[]{
                            "GET_STATE", ID
                    }).call();
                    if (result instanceof Throwable)
                        throw new OmeaException((Throwable) result);
                    // A null reply gives a null state and trace, which the branch below reports as
                    // an idle task.
                    Thread.State state = (result == null) ? null : (Thread.State) ((Object[]) result)[0];
                    StackTraceElement[] stackTrace = (result == null) ? null :
                            (StackTraceElement[]) ((Object[]) result)[1];
                    // With a state, the modal dialog opens and blocks here until it is closed; it
                    // needs a non-null state, which this branch ensures.
                    if (state == null)
                        Messages.showInfoMessage(selector.getPane(), Language.getText("tasks.idle-state"));
                    else
                        new ViewTaskStateDialog(ID, state, stackTrace);
                } catch (OmeaException e1) {
                    Messages.showErrorMessage(e1);
                }
            }
        }

        class StopTaskAction extends ExtendedAction {
            public StopTaskAction() {
                super(
                        Language.getText("tasks.stop-task"),
                        new Property(Action.SHORT_DESCRIPTION, Language.getText("tasks.stop-task-description")),
                        new Property("MenuItemIcon", ResourceManager.getIcon("small/stop.gif")),
                        new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/stop.gif"))
                );
                ActionBuilder.enableWhenItemSelected(selector, this);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Object item = selector.getSelectedItem();
                    if (item == null)
                        return;
                    Long ID = (Long) ((SimplePool.Id) item).getKey();
                    Session session = (Session) environment.getSession();
                    Object result = CallCases.query(session.getConnection(), "palio.scheduler", new Object[]{
                            "STOP", ID
                    }).call();
                    // Unlike the view action, a returned Throwable is thrown as it is and caught
                    // as Throwable, so every failure, runtime errors included, ends in the same
                    // error message.
                    if (result instanceof Throwable)
                        throw (Throwable) result;
                    // With assertions enabled, a reply other than CONFIRMATION raises an
                    // AssertionError, which the catch below also reports, since it is a Throwable.
                    assert CallParts.CONFIRMATION.equals(result);
                } catch (Throwable e1) {
                    Messages.showErrorMessage(e1);
                }
            }
        }

        // Added last, once all actions exist, into the header built earlier, in the order create,
        // delete, edit, view state, stop.
        top.add(Swing.staticToolbar(new Object[]{createAction, deleteAction, editAction,
                new ViewStateAction(),
                new StopTaskAction()}), BorderLayout.WEST);
        return selector;
    }

    /**
     * Builds an editor with a single properties module that uses the edition form, including the
     * group field, and connects it so it shows the selector's selected task.
     */
    public Editor createEditor(Selector selector) {
        Editor editor = Editors.createDefaultEntityEditor(
                environment.sharedLocalContext(),
                selector, Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"), environment.sharedLocalContext(), createForm(true)));
        Editors.connectSelectorToEditor(editor, selector);
        return editor;
    }

    /**
     * Passing true for edition adds a required group choice; without it the form has no group
     * field, and the create action's setup hook supplies the group.
     */
    public Form createForm(boolean edition) {
        StandardForm form = new StandardForm(new FlowFormLayout());
        FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), true, 100);
        form.nextLine();
        FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 1000);
        form.nextLine();
        if (edition) {
            environment.taskGroups().addChoiceField(form, "group", Language.getText("tasks.group"), true);
            form.nextLine();
        }
        Shared.addChoiceField(environment, form, "object", Language.getText("tasks.object"), "objects", true);
        form.nextLine();
        form.addBevelSeparator();
        form.addYesNoField("active", Language.getText("tasks.active"));
        form.nextLine();
        form.addTimestampField("startDate", Language.getText("tasks.start-date"), DataFormats.shortDateFormat);
        form.nextLine();
        addPeriodFields(form, "period", Language.getText("tasks.period"));
        form.nextLine();
        return form;
    }

    public Selector createSelectionPane(Selector groupSelector) {
        return createFilteredSelector(groupSelector);
    }

    private ActionLocale actionLocale = null;

    /**
     * Shared by the create, edit and delete actions so they all use the texts for the tasks type.
     */
    private ActionLocale actionLocale() {
        if (actionLocale == null)
            actionLocale = new DefaultActionLocale(Tasks.TYPE);
        return actionLocale;
    }

    /**
     * A selectable time unit: the choice field shows its name through toString, and its length in
     * milliseconds is kept as a BigInteger so it can multiply and divide the form's BigInteger
     * values directly.
     */
    private static class PeriodType {
        private final String name;
        private final BigInteger miliseconds;

        public PeriodType(String name, long miliseconds) {
            this.name = name;
            this.miliseconds = new BigInteger(String.valueOf(miliseconds));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Ordered from the smallest to the largest unit: updateVisibleFields scans backwards for the
     * largest exact unit and uses index 1, seconds, as the default, so reordering changes both. A
     * week is 604,800,000 ms, which still fits the int products used here.
     */
    private static final PeriodType[] supportedPeriods = new PeriodType[]{
            new PeriodType(Language.getText("tasks.miliseconds"), 1),
            new PeriodType(Language.getText("tasks.seconds"), 1000),
            new PeriodType(Language.getText("tasks.minutes"), 60 * 1000),
            new PeriodType(Language.getText("tasks.hours"), 60 * 60 * 1000),
            new PeriodType(Language.getText("tasks.days"), 24 * 60 * 60 * 1000),
            new PeriodType(Language.getText("tasks.weeks"), 7 * 24 * 60 * 60 * 1000)
    };

    /**
     * Registers the hidden total-milliseconds field, the visible amount and unit fields, and a
     * listener that converts between them in both directions.
     */
    private static void addPeriodFields(final StandardForm form, final String slot, String title) {
        form.addInvisibleField(slot);
        final String slotAmount = slot + ".amount";
        final String slotType = slot + ".type";
        // The range's lower bound of 1 rejects zero and negative amounts.
        form.addNumericField(slotAmount, title, BigInteger.class, new NumberRange(new BigInteger("1"), null), 0);
        form.addChoiceField(slotType, "", DataModels.createComboBoxModel(supportedPeriods));
        form.addFormListener(new FormListener() {
            // Each flag is set while one side writes the other, so the change event that write may
            // cause is ignored rather than re-deriving the fields just edited, for example turning
            // 60 seconds into 1 minute while the user types.
            private boolean ignoreVisibleFieldEvents = false;
            private boolean ignoreInvisibleFieldEvents = false;

            @Override
            public void fieldAdded(FormEvent e) {
            }

            @Override
            public void dataChanged(FormEvent e) {
                Object fieldId = e.getFieldId();
                // A whole-form load or a change to the hidden slot refreshes amount and unit;
                // edits to amount or unit recompute the hidden total.
                if (fieldId.equals(FormEvent.ALL_FIELDS) || fieldId.equals(slot)) {
                    if (!ignoreInvisibleFieldEvents)
                        updateVisibleFields();
                } else if (fieldId.equals(slotAmount) || fieldId.equals(slotType)) {
                    if (!ignoreVisibleFieldEvents)
                        updateInvisibleFields();
                }
            }

            // Amount 3 with unit hours gives 3 * 3,600,000 = 10,800,000 ms; an empty amount clears
            // the total.
            private void updateInvisibleFields() {
                ignoreInvisibleFieldEvents = true;
                try {
                    BigInteger value = (BigInteger) form.getField(slotAmount);
                    if (value == null)
                        form.setField(slot, null);
                    else
                        form.setField(slot, value.multiply(
                                ((PeriodType) form.getField(slotType)).miliseconds));
                } finally {
                    ignoreInvisibleFieldEvents = false;
                }
            }

            // Picks the largest unit that divides the total exactly: 7,200,000 ms is not a whole
            // number of weeks or days but is 2 hours, and 90,000 ms is not whole minutes, so it
            // shows as 90 seconds. Milliseconds is 1, so some unit always matches a non-null
            // total.
            private void updateVisibleFields() {
                ignoreVisibleFieldEvents = true;
                try {
                    BigInteger value = (BigInteger) form.getField(slot);
                    // An empty total clears the amount and resets the unit to seconds.
                    if (value == null) {
                        form.setField(slotAmount, null);
                        form.setField(slotType, supportedPeriods[1]);
                        return;
                    }
                    for (int i = supportedPeriods.length - 1; i >= 0; i--) {
                        PeriodType type = supportedPeriods[i];
                        if (value.mod(type.miliseconds).signum() == 0) {
                            form.setField(slotAmount, value.divide(type.miliseconds));
                            form.setField(slotType, type);
                            return;
                        }
                    }
                    assert (false);
                } finally {
                    ignoreVisibleFieldEvents = false;
                }
            }
        });
    }

}
