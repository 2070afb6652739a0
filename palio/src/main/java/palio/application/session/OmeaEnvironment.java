/*
 * Holds the object contexts for one Omea service, building each on first use and reusing it
 * afterward. A single ConnectableContext underlies them all: context() wraps it in an object cache
 * and then query optimization, sharedLocalContext builds on context(), and all() keeps one set
 * model per pool name over context(), while connect attaches a service client to that same
 * connector.
 */
package palio.application.session;

import java.util.HashMap;

import palio.application.util.BOLikeContext;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.cache.QueryOptimalizationContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.net.Client;

public class OmeaEnvironment {
  private final String omeaService;
  private final ContextMetaData metadata;
  protected final CommonsSession session;
  private ConnectableContext connector = null;
  private QueryOptimalizationContext serverContext = null;
  private BOLikeContext localContext = null;
  private final HashMap<String, OmeaObjectSetModel> objectModels = new HashMap<String, OmeaObjectSetModel>();

  public CommonsSession getSession() {
    return session;
  }
  
  public OmeaEnvironment(ContextMetaData metadata, String omeaService, CommonsSession session) {
    this.omeaService = omeaService;
    this.metadata = metadata;
    this.session = session;
  }

  /**
   * Creates the connector if needed, so connect may come before or after context() is first used.
   */
  public void connect(Client client) {
    getConnector().connect(new OmeaServiceClient(client, omeaService, metadata));
  }
  
  public void disconnect() {
    // Does nothing if the connector was never created.
    if (connector != null)
      connector.disconnect();
  }

  public ContextMetaData getMetaData() {
    return metadata;
  }

  private ConnectableContext getConnector() {
    if (connector == null) {
      connector = new ConnectableContext(metadata);
    }
    return connector;
  }

  public OmeaContext context() {
    if (serverContext == null) {
      serverContext = new QueryOptimalizationContext(new ObjectCacheContext(getConnector()));
    }
    return serverContext;
  }

  public BOLikeContext sharedLocalContext() {
    if (localContext == null) {
      localContext = new BOLikeContext(context());
    }
    return localContext;
  }
  
  public boolean isConnected() {
    // False until the connector exists, so it is false before connect or context() is first
    // called.
    return connector != null && connector.isConnected();
  }

  public OmeaPool pool(String name) {
    return metadata.getPool(name);
  }
  
  /**
   * The model for a pool name is created on its first request; each later call with that name
   * returns the same instance.
   */
  public OmeaObjectSetModel all(String poolName) {
    OmeaObjectSetModel objectModel = objectModels.get(poolName);
    if (objectModel == null) {
      objectModels.put(poolName, objectModel = new SimpleSetModel(context(), 
          Queries.all(pool(poolName)), 0, true, 5));
    }
    return objectModel;
  }
}
