package palio.cluster;

import java.io.Serializable;

/**
 * Question sent to the other nodes of a cluster; the first non-null answer is used.
 */
public abstract class ClusterQuery implements Serializable
{
  /**
   * The answer is serialized back and must also pass CLASSES.
   */
  public ClusterQuery()
  {
  }

  /**
   * Answers the query on the receiving node (null when the node does not know)
   */
  public abstract Object query(Cluster cluster);
}
