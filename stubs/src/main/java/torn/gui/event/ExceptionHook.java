// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.event;

/** Receives throwables that nothing else handled while events were dispatched. */
public interface ExceptionHook {

    void unhandledException(Throwable e);
}
