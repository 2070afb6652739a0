package solvitix.modules.projects;

import solvitix.project.Session;

import torn.omea.gui.models.ObjectContentModel;

/**
 * The processes (patches) of the instance: a process is shown by its name.
 */
public class Patches {

    public static final String TYPE = "patches";

    private final Session session;

    private ObjectContentModel content = null;

    public Patches(Session session) {
        this.session = session;
    }

    public ObjectContentModel getContent() {
        // Built on first use and then shared by every caller.
        if (content == null)
            content = session.palio().createDefaultContent(session.palio().all(TYPE), false);
        return content;
    }
}
