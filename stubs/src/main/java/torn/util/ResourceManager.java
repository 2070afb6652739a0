// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;

/**
 * Loads icons from the class path. An icon path such as <code>small/plug.gif</code> names the
 * class-path resource <code>/icons/small/plug.gif</code>. Loaded icons are cached.
 */
public class ResourceManager {

    public static final String ICONS_ROOT = "icons/";

    private static final Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

    /** Returns the icon at the given path; throws MissingResourceException when there is none. */
    public static synchronized ImageIcon getIcon(String path) {
        ImageIcon icon = icons.get(path);
        if (icon == null) {
            URL url = findResource(ICONS_ROOT + path);
            if (url == null)
                throw new MissingResourceException("Icon not found on the class path: /" + ICONS_ROOT + path,
                    ResourceManager.class.getName(), path);
            icon = new ImageIcon(url);
            icons.put(path, icon);
        }
        return icon;
    }

    private static URL findResource(String name) {
        URL url = ResourceManager.class.getClassLoader().getResource(name);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (url == null && context != null)
            url = context.getResource(name);
        return url;
    }
}
