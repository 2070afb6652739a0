package palio.pelements;

/**
 * All elements that have a name implement this interface.
 */
public interface PNamedElement extends PElement
{
	/**
	 * Adds only the name accessor to PElement.
	 */
	public abstract String getName();

}
