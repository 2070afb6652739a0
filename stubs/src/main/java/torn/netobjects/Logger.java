// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.netobjects;

/**
 * Hears what a {@link ClientManager} has to report.
 */
public interface Logger {
    void log(String text);

    void log(Throwable th);
}
