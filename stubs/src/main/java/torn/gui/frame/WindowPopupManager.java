// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.frame;

import torn.dynamic.Factory;

/** Ways of popping up windows created by factories. */
public class WindowPopupManager {

    /** A proxy that creates the window on first popup and shows the same window afterwards. */
    public static WindowPopupProxy reuseOneWindow(Factory factory) {
        return new WindowPopupProxy(factory);
    }
}
