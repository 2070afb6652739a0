// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

/** Thrown when a listener or a component refuses a requested change (e.g. a selection change). */
public class VetoException extends Exception {
}
