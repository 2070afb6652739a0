package solvitix.types;

import solvitix.project.PalioEnvironment;

import torn.omea.gui.models.ObjectContentModel;

/**
 * The type "privs": how its objects are shown.
 */
public class Privs {

    public static final String TYPE = "privs";

    private final PalioEnvironment environment;

    private ObjectContentModel content = null;

    public Privs( PalioEnvironment environment ) {
        this.environment = environment;
    }

    /**
     * Returns content for the objects of the type.
     */
    public ObjectContentModel getContent() {
        // Built on the first call and reused. false gives the list form, not the tree form (see
        // Types).
        if( content == null ) content = environment.createDefaultContent( environment.all(TYPE), false );
        return content;
    }
}
