// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.frame;

import java.awt.Window;

import torn.dynamic.Factory;

/** Pops up one window, created by a factory on first use and reused (shown again) afterwards. */
public class WindowPopupProxy {

    private final Factory factory;
    private Window window;

    WindowPopupProxy(Factory factory) {
        this.factory = factory;
    }

    @SuppressWarnings("deprecation")
    public void popupWindow() {
        if (window == null)
            window = (Window) factory.createObject();
        window.show();
        window.toFront();
    }
}
