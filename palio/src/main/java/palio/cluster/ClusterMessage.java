package palio.cluster;

import java.io.Serializable;

/**
 * Message sent to the other nodes of a cluster; executed on each receiving node.
 */
public abstract class ClusterMessage implements Serializable
{
  /**
   * Subclasses are serialized; their field classes must pass the CLASSES filter in Cluster.
   */
  public ClusterMessage()
  {
  }

  /**
   * Performs the message on the receiving node
   */
  public abstract void execute(Cluster cluster);
}
