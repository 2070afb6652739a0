/*
 * Starts jPALIO instances from configuration, closes them, and keeps a registry of global
 * listeners. startAllInstances reads each "instance" element of the main configuration, then each
 * additional file that InstancesConfiguration lists, naming each of those instances by the default
 * name for its file. Listeners are created by reflection from a set of properties and kept by id
 * until shutdownGlobalListeners closes them and empties the registry.
 */
package palio;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

import palio.config.ConfigurationUtils;
import palio.config.InstancesConfiguration;
import palio.listeners.PalioListener;

/**
 * PalioServer
 * Starts and shuts down jPALIO instances and global listeners
 */
public class PalioServer {

	public static String getSpecificationVersion() {
		return PalioServer.class.getPackage().getSpecificationVersion();
	}

	public static void startAllInstances(Element instances) {
		Element e;
		String id;
		Iterator i = ConfigurationUtils.getElements(instances, "instance");
		if (i != null) {
			while (i.hasNext()) {
				e = (Element) i.next();
				id = e.getAttribute("name");
				// A failure here is swallowed without logging, so the remaining instances still
				// start; failures from additional files are logged below.
				try {
					InstancesConfiguration.startInstanceFromDOM(e, id, "main configuration file");
				}
				catch (Throwable t) {
				}
			}
		}
		// start instances from additional configuration files
		File[] files = InstancesConfiguration.getAllFiles();
		File f;
		for (int k=0; k<files.length; k++) {
			f = files[k];
			id = InstancesConfiguration.getDefaultInstanceName(f);
			try {
				InstancesConfiguration.startInstanceFromDOM(ConfigurationUtils.loadDocumentFromFile(f).getDocumentElement(), id, f.getName());
			} catch (Throwable t) {
				Logger.error("Error during creating instance " + id, t);
			}
		} 
	}

	public static void shutdownAllInstances() {
		// stop all configured instances
		Iterator i = Instance.getInstanceNames().iterator();
		String id;
		while (i.hasNext()) {
			id = (String) i.next();
			Instance.getInstance(id).close();
			Logger.info(new StringBuffer(56).append("Instance ").append(id).append(" closed.").toString());
		}
	}

	private static final HashMap globalListeners = new HashMap(2);

	/**
	 * The "class" property must name a PalioListener subtype with a public (String, Properties)
	 * constructor, which receives this id and the same properties.
	 */
	public static synchronized void startGlobalListener(String id, Properties pr) throws PalioException {
		try {
			Class listenerClass = Class.forName(pr.getProperty("class"));
			if (!PalioListener.class.isAssignableFrom(listenerClass))
				throw new PalioException(Messages.getLabel("Error.WrongListener"));
			Constructor cons = listenerClass.getConstructor(new Class[]{String.class, Properties.class});
			// Reusing an id replaces the earlier listener in the map without closing it.
			globalListeners.put(id, cons.newInstance(new Object[] {id, pr}));
		} catch (ClassNotFoundException cnfe) {
			throw new PalioException(Messages.getLabel("Error.NotFoundListener") + id);
		} catch (Exception e) {
			// The wrong-type PalioException thrown above is also caught here, so it is rethrown
			// wrapped under the Error.Listener message with the id.
			throw new PalioException(Messages.getLabel("Error.Listener") + id + ": ", e);
		}
	}

	public static synchronized void shutdownGlobalListeners() {
		Iterator i = globalListeners.values().iterator();
		{
			while (i.hasNext())
				((PalioListener) i.next()).close();
		}
		globalListeners.clear();
	}

}
