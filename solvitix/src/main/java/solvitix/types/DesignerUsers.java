/*
 * Builds the display model for designer users on first request and caches it. The model covers
 * every object of the type and shows each with a fixed roles icon, the login as title, the last
 * name as info and the description as hint.
 */
package solvitix.types;

import solvitix.project.PalioEnvironment;

import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectContentModel;
import torn.util.ResourceManager;

/**
 * The type "designer-users": a user is shown by his login, with his last name.
 */
public class DesignerUsers {

    public static final String TYPE = "designer-users";

    private final PalioEnvironment environment;

    /**
     * Stays null until getContent first runs; after that, every call returns the same model.
     */
    private ObjectContentModel content = null;

    public DesignerUsers( PalioEnvironment environment ) {
        this.environment = environment;
    }

    /**
     * Returns content for the designer users.
     */
    public ObjectContentModel getContent() {
        if( content == null ) {
            // The query covers all objects of the type in the environment's context.
            OmeaContentModel users = new OmeaContentModel( environment.all(TYPE), environment.context() );
            users.add( "icon", Functions.fixed(ResourceManager.getIcon("cool/roles.gif")) );
            users.add( "title", OmeaFunctions.attribute(environment.pool(TYPE), "login") );
            users.add( "info", OmeaFunctions.attribute(environment.pool(TYPE), "lastName") );
            users.add( "hint", OmeaFunctions.attribute(environment.pool(TYPE), "description") );
            content = users;
        }
        return content;
    }
}
