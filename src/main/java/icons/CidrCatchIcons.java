/*
 * Builds one icon, when the class initializes, by asking the platform IconManager to load a
 * rasterized SVG resource.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrCatchIcons {
    @NotNull
    public static final Icon CatchTest = load("icons/CatchTest.svg", 1332307296, 2);

    @NotNull
    private static Icon load(@NotNull String path, int cacheKey, int flags) {
        // The path is resolved through this class's own class loader, and the cache key and flags
        // are passed on unchanged.
        Icon icon = IconManager.getInstance()
                .loadRasterizedIcon(path, CidrCatchIcons.class.getClassLoader(), cacheKey, flags);
        return icon;
    }
}
