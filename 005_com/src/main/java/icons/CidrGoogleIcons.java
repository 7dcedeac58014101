/*
 * Holds the Google Test icon as a constant, loaded once during class initialization from a bundled
 * SVG resource.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrGoogleIcons {
    @NotNull
    public static final Icon GoogleTest = load("icons/GoogleTest.svg", -7399873611545495743L, 0);

    @NotNull
    private static Icon load(@NotNull String path, long cacheKey, int flags) {
        // This class's own class loader resolves the path, while the cache key and flags pass
        // through unchanged.
        Icon icon = IconManager.getInstance().loadRasterizedIcon(
            path, CidrGoogleIcons.class.getClassLoader(), cacheKey, flags);

        return icon;
    }
}
