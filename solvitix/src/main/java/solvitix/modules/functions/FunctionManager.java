package solvitix.modules.functions;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import solvitix.project.Session;

import palio.services.modules.PalioFunctionEntry;
import palio.services.modules.PalioModuleEntry;

import torn.omea.framework.errors.OmeaException;

/** The functions of the palio modules of a session's instance, read once (service palio.modules). */
public class FunctionManager {

    /**
     * Weak keys let an entry go once its session is no longer referenced elsewhere. The manager
     * holds its session only weakly, so it does not keep its own key alive.
     */
    private static final Map<Session, FunctionManager> managers = new WeakHashMap<Session, FunctionManager>();

    /**
     * Synchronized so that concurrent callers get one shared manager per session.
     */
    public static synchronized FunctionManager getFunctionManager(Session session) {
        FunctionManager manager = managers.get(session);
        if (manager == null)
            managers.put(session, manager = new FunctionManager(session));
        return manager;
    }

    private final WeakReference<Session> session; // weak: the manager is the value of its session's weak entry
    private Map<String, FunctionInfo> functions;

    private FunctionManager(Session session) {
        this.session = new WeakReference<Session>(session);
    }

    /** All functions by name (module.function), sorted. */
    public synchronized Map<String, FunctionInfo> getFunctions() throws OmeaException {
        // The map is read once and then reused, so later changes on the server are not seen. If
        // reading throws, functions stays null and the next call tries again.
        if (functions == null) {
            Map<String, FunctionInfo> all = new TreeMap<String, FunctionInfo>();
            for (PalioModuleEntry module : session.get().getAllModules())
                for (PalioFunctionEntry entry : session.get().getFunctions(module.name)) {
                    // Overloads of module.function merge into one FunctionInfo that holds several
                    // signatures.
                    String name = module.name + "." + entry.methodName;
                    FunctionInfo info = all.get(name);
                    if (info == null)
                        all.put(name, info = new FunctionInfo(name));
                    info.addSignature(entry);
                }
            functions = all;
        }
        return functions;
    }

    /** The function of the name (module.function), or null (also when the functions cannot be read). */
    public FunctionInfo getFunctionInfo(String name) {
        try {
            return getFunctions().get(name);
        } catch (OmeaException ex) {
            return null;
        }
    }
}
