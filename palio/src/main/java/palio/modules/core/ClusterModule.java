package palio.modules.core;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.cluster.Cluster;

/**
 * <code>ClusterModule<code> displays functionality 
 * that have to be performed on all online palio.cluster nodes.
 */
public abstract class ClusterModule extends Module {

	/**
	 * Name of module
	 */
	private final String moduleName = ModuleManager.getNameForClass( this
			.getClass() );

	/**
	 * Constructs a <code>ClusterModule</code>.
	 */
	public ClusterModule(Instance instance) {
		super(instance);
	}
	
	/**
	 * Constructs a <code>ClusterModule</code>.
	 */
	public ClusterModule(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	/**
	 * Handles a message sent by a cluster node.
	 * @param message to be handled
	 */
	public abstract void handleMessage(Object[] message);

	/**
	 * Sends message to the other nodes through the cluster of the instance.
	 * Does nothing if the instance has no cluster.
	 * @param message to be sent
	 */
	protected void sendMessage(Object[] message) {
		Cluster cluster = instance.getCluster();
		// Without a cluster the message is dropped silently and no error is raised.
		if (cluster != null) {
			// The module name, taken from the concrete class through ModuleManager, is the key
			// under which other nodes receive this message.
			cluster.sendClusterModuleMessage(moduleName, message);
		}
	}

}
