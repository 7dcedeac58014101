/*
 * Holds one icon constant, loaded once during class initialization from an SVG resource through
 * the platform's IconManager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrBoostIcons {

    @NotNull
    public static final Icon BoostTest = load("icons/BoostTest.svg", -287413044, 2);

    private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
        // The path resolves against this class's loader, and the cache key and flags pass to
        // IconManager unchanged.
        Icon icon = IconManager.getInstance().loadRasterizedIcon(path,
                CidrBoostIcons.class.getClassLoader(), cacheKey, flags);
        return icon;
    }
}
