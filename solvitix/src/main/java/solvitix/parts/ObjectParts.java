package solvitix.parts;

import solvitix.project.Session;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/** Inserts a reference to an object: <code>$*CODE</code> (<code>$*ID</code> for an object of no code). */
public class ObjectParts extends OmeaPartAction {

    public ObjectParts(Session session, TextInsertable target) {
        super(session, target, "objects", "objects.insert-object", "cool/objects.gif");
    }

    String textFor(Object item) {
        Object code = null;
        try {
            // A failed lookup leaves code null, so the reference falls back to the id instead of
            // failing the insertion.
            code = session.palio().context().get((OmeaObjectId) item).getAttribute("code");
        } catch (OmeaException ex) {
            // referred to by its id
        }
        // An empty code counts as none: an object coded LOGO gives $*LOGO, one with no code gives
        // $*ID.
        return "$*" + (code != null && code.toString().length() > 0 ? code : item);
    }
}
