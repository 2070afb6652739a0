/*
 * Compiles Palio tag code on request and replies with the compile errors as an array of strings.
 * handleCall builds a Current whose error formatter appends each reported error to a local list
 * rather than printing it, and makes it the thread's current context. It then compiles either the
 * tag text it was given or the tag of every object from the Palio connector, and clears the
 * context afterwards. A PalioException or any other throwable is sent back instead of the error
 * list.
 */
package palio.services.designer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.pelements.PObject;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioCompilerServiceAgent implements ServiceAgent {
	
	

	private final Instance instance;
	
	
	
	public PalioCompilerServiceAgent(Instance instance) {
		this.instance = instance;
	}
	
	
	
	public void removeNotificationListener(User user) {}
	public void addNotificationListener(User user) {}
	
	
	
	/**
	 * A null object means compile every object; any other value is cast to String as tag source,
	 * so a wrong type fails with ClassCastException and reaches the Throwable handler.
	 */
	public void handleCall(Object object, final Call call) throws OmeaException {
		// Declared final so the anonymous formatter below can add to it; it stays empty when
		// compilation reports nothing.
		final ArrayList errors = new ArrayList(1);
		try {
			final Current current = new Current(instance, new ErrorFormatter() {
				public void writeError(PrintWriter out, String elementName,
					Object elementId, String message, Object parameter, Object details) {
						
					
					// Example: name "obj", id 5, message "bad", no parameter, details "x" give
					// "obj5 : bad (x)"; the parameter is appended only when a message exists.
					StringBuffer buffer = new StringBuffer(128);
					
					buffer.append(elementName);
					if (elementId != null)
						buffer.append(elementId);
					
					if (message != null) {
						buffer.append(" : ").append(message);
						if (parameter != null)
							buffer.append(parameter);
					}
					
					if (details != null)
						buffer.append(" (").append(details).append(')');
						
					errors.add(buffer.toString());
					buffer.setLength(0);
				}
			});
			// Compiled output goes to a StringWriter that is never read, so the caller gets only
			// the collected errors.
			current.setWriter(new PrintWriter(new StringWriter()));
			
			Instance.setCurrent(current);
			try {
				if (object != null)
					PalioCompiler.compileTag((String)object, true);
				else {
					Iterator it = instance.getPalioConnector().getAllObjects().iterator();
					PObject element;
					while (it.hasNext()) {
						element = (PObject)it.next();
						// Points the shared context at the object being compiled before each of
						// its tags is compiled.
						current.setObjectExecutionContext(new ObjectExecutionContext(element, null));
						PalioCompiler.compileTag(element.getTag(), true);
					}
				}
				
			}
			finally {
				// Runs even when compilation throws, so this thread is not left holding this
				// request's context.
				Instance.setCurrent(null);
			}
		}
		catch (PalioException exc) {
			call.say(exc);
			return;
		}
		catch (Throwable thr) {
			Logger.error(instance, "Cannot execute object", thr);
			call.say(thr);
			return;
		}
		
		// Reached only if nothing was thrown; an empty array means no errors were reported.
		call.say(errors.toArray(new String[errors.size()]));
	}

}
