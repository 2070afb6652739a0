package palio.connectors;

import java.util.Properties;

import palio.Instance;
import palio.PalioException;

/**
 * Group of connectors to copies of the same resource (URLs separated by '|').
 * The first member serves the instance; when it cannot give a connection, the pooled
 * members take one from the next members of the ring.
 */
public class ClusterConnector extends Connector
{
  private final Connector[] members;

  /**
   * Links each member back to this cluster. The members are created before the cluster.
   */
  ClusterConnector(String url, Properties properties, Connector[] members)
  {
    super(url, properties);
    this.members = members;
    for (int i = 0; i < members.length; i++)
      members[i].cluster = this;
  }

  /**
   * The member serving the instance
   */
  public Connector getConnector()
  {
    return members[0];
  }

  /**
   * The member after the given one in the ring
   */
  public Connector nextConnector(Connector connector)
  {
    // Ring order wraps around, e.g. with 3 members index 2 gives 0. A connector not in the cluster
    // gets the first member.
    for (int i = 0; i < members.length; i++)
      if (members[i] == connector)
        return members[(i + 1) % members.length];
    return members[0];
  }

  /**
   * Updates the repository through the serving member
   */
  public void updateDatabase() throws PalioException
  {
    ((PalioConnectable) getConnector()).updateDatabase();
  }

  public void setInstance(Instance instance)
  {
    super.setInstance(instance);
    for (int i = 0; i < members.length; i++)
      members[i].setInstance(instance);
  }

  public void init()
  {
    // When built by Connector.getConnector the cluster has refresh 0, so only members start
    // refreshers.
    super.init();
    for (int i = 0; i < members.length; i++)
      members[i].init();
  }

  public void close()
  {
    for (int i = 0; i < members.length; i++)
      members[i].close();
  }

  public String info()
  {
    StringBuffer buf = new StringBuffer(super.info());
    for (int i = 0; i < members.length; i++)
      buf.append("<br>").append(members[i].info());
    return buf.toString();
  }
}
