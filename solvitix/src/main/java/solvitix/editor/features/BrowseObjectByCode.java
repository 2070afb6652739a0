package solvitix.editor.features;

import solvitix.modules.ObjectManager;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Messages;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;

/** Shows in the object manager the object of a code (or of an id, as in <code>$*123</code>). */
public class BrowseObjectByCode {

    private final ObjectManager objectManager;

    public BrowseObjectByCode(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    public void browse(String code) {
        Session session = objectManager.getSession();
        // A code is looked up first, so a code made of digits resolves as a code before it is read
        // as an id.
        Object object = session.palio().codeToObject().get(code);
        if (object == null && code.matches("-?[0-9]{1,18}")) // a longer one may not fit a long
            object = ((SimplePool) session.palio().pool("objects")).getObjectId(Long.valueOf(code));
        // An id built from a number may name no stored object, so membership in "objects" decides
        // existence.
        if (object != null && session.palio().all("objects").getObjects().contains(object))
            objectManager.showItem(object);
        else
            Messages.showInfoMessage(null, Language.getText("objects.does-not-exist") + " : " + code);
    }
}
