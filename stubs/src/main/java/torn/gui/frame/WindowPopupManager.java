// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.frame;

import torn.dynamic.Factory;
import torn.util.Function;

/** Ways of popping up windows created by factories. */
public class WindowPopupManager {

    /** A proxy that creates the window on first popup and shows the same window afterwards. */
    public static WindowPopupProxy reuseOneWindow(Factory factory) {
        return new WindowPopupProxy(factory);
    }

    /** A function (of no argument) popping up the one window the factory creates on first use. */
    public static Function invocation_createSingleWindow(Factory factory) {
        final WindowPopupProxy proxy = reuseOneWindow(factory);
        return new Function(0) {
            public Object invoke() {
                proxy.popupWindow();
                return null;
            }
        };
    }
}
