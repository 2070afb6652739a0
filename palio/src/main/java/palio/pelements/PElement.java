package palio.pelements;

/**
 * Element of the repository, identified by its ID.
 */
public interface PElement
{
  /**
   * Identifier of the element; every implementing class returns its own ID.
   */
  public Long getID();
}
