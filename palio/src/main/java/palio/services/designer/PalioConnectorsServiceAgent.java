/*
 * Serves two kinds of request against the instance's SQL connectors. An Object[] request runs a
 * read through one named connector and replies with its result. Any other request replies with a
 * map from each SQL connector's name to its class name.
 */
package palio.services.designer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import palio.Instance;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.SQLConnector;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioConnectorsServiceAgent implements ServiceAgent {

	private final Instance instance;
	
	
	public PalioConnectorsServiceAgent(Instance instance) {
		this.instance = instance;
	}



	public void addNotificationListener(User user) {}
	public void removeNotificationListener(User user) {}


	
	public void handleCall(Object data, Call call) throws OmeaException {
		
		// Expected layout: [0] connector name, [1] query, [2] Long group number, [3] Integer kind;
		// other element types throw ClassCastException out of handleCall.
		if (data instanceof Object[]) {
			Object[] params = (Object[])data;
			String connectorName = (String)params[0];
			String query = (String)params[1];
			long groupNumber = ((Long)params[2]).longValue();
			int kind = ((Integer)params[3]).intValue();
			
			try {
				// If the named connector is not an SQLConnector the cast throws; a PalioException
				// from the lookup or the read is sent to the caller in place of a result.
				SQLConnector connector = (SQLConnector)instance.getConnector(connectorName);
				
				call.say(connector.read(query, groupNumber, kind));
			}
			catch (PalioException exc) {
				call.say(exc);
			}
		}
		else {
			Map connectors = instance.getConnectors();
			
			Map result = new HashMap(connectors.size());
			Iterator it = connectors.values().iterator();
			Connector connector;
			while (it.hasNext()) {
				Object element = it.next();
				// Connectors of other kinds are skipped, so the reply can hold fewer entries than
				// the instance has connectors.
				if (element instanceof SQLConnector) {
					connector = (Connector)element;
					result.put(connector.getName(), connector.getClass().getName());
				}
			}
			
			call.say(result);
		}
	}

}
