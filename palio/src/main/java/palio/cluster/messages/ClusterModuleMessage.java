/*
 * Forwards an opaque parameter array to a named module on the receiving node; lookup failures are
 * logged as fatal rather than propagated.
 */
package palio.cluster.messages;

import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.modules.core.ClusterModule;

public class ClusterModuleMessage extends ClusterMessage {

    private final String moduleName;
    private final Object[] params;

    public ClusterModuleMessage(String moduleName, Object[] params) {
        this.moduleName = moduleName;
        this.params = params;
    }

    public void execute(Cluster con) {
        try {
            ((ClusterModule)con.getInstance().getModule(moduleName)).handleMessage(params);
        } catch (PalioException e) {
            // Only PalioException is caught here; a module that is found but is not a
            // ClusterModule fails the cast with ClassCastException instead.
            con.getLogger().fatal("Cannot find module "+moduleName, e);
        }
    }

}
