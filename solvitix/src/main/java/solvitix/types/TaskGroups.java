/*
 * Gives the task-group type its list pane, its edit form and a choice field for other forms; each
 * part reads the groups of the pool named by TYPE from the environment passed to the constructor.
 */
package solvitix.types;

import solvitix.gui.GenericComponents;
import solvitix.project.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.gui.FormUtils;
import palio.application.util.CommonsLanguage;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.gui.selectors.Selector;

/**
 * The type "tasks-groups": the groups the tasks are put in.
 */
public class TaskGroups {

    public static final String TYPE = "tasks-groups";

    private final PalioEnvironment environment;

    public TaskGroups( PalioEnvironment environment ) {
        this.environment = environment;
    }

    /**
     * Creates the list of the groups with actions creating and deleting them.
     */
    public Selector createSelectionPane( boolean autoSelectionEnabled ) {
        // The list's create action finds createForm by its name through MethodInvocation, so
        // renaming that public method or giving it parameters breaks form creation only when the
        // action runs, not at compile time.
        return GenericComponents.createDefaultListSelectionPane( Language.getText("task-groups.title"), environment,
            TYPE, Dynamic.factory(new MethodInvocation(this, "createForm")), autoSelectionEnabled );
    }

    public Form createForm() {
        StandardForm form = new StandardForm();
        FormUtils.addStringField( form, "name", CommonsLanguage.getText("generics.name"), true, 100 );
        return form;
    }

    /**
     * Adds a field choosing a group.
     */
    public void addChoiceField( StandardForm form, String id, String label, boolean required ) {
        // The pool name TYPE is passed on to Shared.addChoiceField, so the field's value is the
        // chosen group's object id, and a field that is not required may be left empty.
        Shared.addChoiceField( environment, form, id, label, TYPE, required );
    }
}
