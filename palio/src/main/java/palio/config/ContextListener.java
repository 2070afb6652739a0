/*
 * Starts and stops the server with the servlet container's lifecycle. On initialization it stores
 * the ServletContext statically, hands it to Logger, starts global listeners through PalioConfig
 * and passes the result to PalioServer.startAllInstances; on destruction it shuts down global
 * listeners before all instances, logging the version around each phase.
 */
package palio.config;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import palio.Logger;
import palio.PalioServer;

public final class ContextListener implements ServletContextListener {

	/**
	 * Static so getServletConext can hand it to code that holds no listener reference.
	 */
	private static ServletContext context;

	public void contextDestroyed(ServletContextEvent sce) {
		context.log("jPALIO stopping " + PalioServer.getSpecificationVersion());
		PalioServer.shutdownGlobalListeners();
		PalioServer.shutdownAllInstances();
		context.log("jPALIO stopped "  + PalioServer.getSpecificationVersion());
	}

	public void contextInitialized(ServletContextEvent sce) {
		// Set first because the log calls below and contextDestroyed rely on it.
		context = sce.getServletContext();
		Logger.setContext(context);
		
		context.log("jPALIO startting... " + PalioServer.getSpecificationVersion());
		PalioServer.startAllInstances(PalioConfig.initializeAndStartGlobalListeners());
		context.log("jPALIO started " + PalioServer.getSpecificationVersion());
		context.log("Logs are located in " + Logger.getLogsDirectory());
	}

	/*
	 * Returns null if the servlet context has not been initialized
	 */
	public static ServletContext getServletConext() {
		return context;
	}
}
