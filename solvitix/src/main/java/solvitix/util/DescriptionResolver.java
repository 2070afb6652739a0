package solvitix.util;

/**
 * Describes items for the user, e.g. an object (<code>type</code> "object") by its id.
 */
public interface DescriptionResolver {

    /**
     * Returns text for the user; what the id holds depends on the type.
     */
    String describe(String type, Object id);
}
