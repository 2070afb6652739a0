/*
 * Runs a Palio object for a designer client and returns the text it writes. A Long request runs
 * the object at once and replies with the output. An Object[] request whose first element is the
 * object id runs it on a new background thread, replies at once with a confirmation, and later
 * pushes {id, output} to the calling user through the server under serviceName. A PalioException
 * from execution is written into the output as an HTML-style stack trace instead of failing the
 * call.
 */
package palio.services.designer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.PalioException;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

public class PalioExecutorServiceAgent implements ServiceAgent {
	
	
	
	private final Instance instance;
	private final Server server;
	private final String serviceName;
	
	
	
	public PalioExecutorServiceAgent(Instance instance, Server server, String serviceName) {
		this.instance = instance;
		this.server = server;
		this.serviceName = serviceName;
	}
	
	
	
	public void removeNotificationListener(User user) {}
	public void addNotificationListener(User user) {}


	
	public void handleCall(Object object, Call call) throws OmeaException {
		
		if (object instanceof Long) {
			StringWriter writer = new StringWriter(256);
			PrintWriter out = new PrintWriter(writer);
			// Each run gets its own Current writing to a private buffer; it is bound to this
			// thread and removed in finally.
			Current current = new Current(instance, ErrorFormatter.HTML_STYLE);
			
			current.setWriter(out);
			
			Instance.setCurrent(current);
			try {
				instance.getObject((Long)object).execute(null);
			}
			catch (PalioException exc) {
				ErrorFormatter.printStackTrace(out, exc);
			}
			finally {
				Instance.setCurrent(null);
			}
			
			out.flush();
			out.close();
			
			call.say(writer.toString());
		}
		else {
			// Any request that is not a Long is cast to Object[] and its first element to Long, so
			// other shapes throw ClassCastException.
			Object[] cmd = (Object[])object;
			final Long objectId = ((Long)cmd[0]);
			
			// Captured before the thread starts, because the result is delivered after handleCall
			// has returned.
			final User caller = call.getAuthorizedUser();
			
			Threads.startAsynchronous("jPALIO - " + instance.getName() + " - solviTix - Execution of object " + objectId, false, new Runnable() {
				public void run() {
					StringWriter writer = new StringWriter(256);
					PrintWriter out = new PrintWriter(writer);
					Current current = new Current(instance, ErrorFormatter.HTML_STYLE);
					
					current.setWriter(out);
					
					Instance.setCurrent(current);
					try {
						instance.getObject(objectId).execute(null);
					}
					catch (PalioException exc) {
						ErrorFormatter.printStackTrace(out, exc);
					}
					finally {
						Instance.setCurrent(null);
					}
					
					out.flush();
					out.close();
					
					
					
					
					try {
						// The result reaches the user only through this push; if sending fails it
						// is logged and the output is dropped.
						server.sendToUser(serviceName, caller, new Object[] {objectId, writer.toString()});
					} catch (OmeaException exc) {
						Logger.getDesignerLogger().log(Level.SEVERE, "Cannot send results of object execution to user " + caller, exc);
					}
				}
			});
			
			// Sent without waiting for the background run, so the client must listen for the later
			// push.
			call.say(CallParts.CONFIRMATION);
		}
	}

}
