package palio.application.util;

/**
 * Marks frames that are never chosen as the parent of new windows.
 */
public interface Ignorable {
}
