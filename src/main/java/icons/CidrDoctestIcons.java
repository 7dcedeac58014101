/*
 * Loads the doctest test icon once, when the class initializes, through the IDE's icon manager,
 * and exposes it as a constant.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrDoctestIcons {

    @NotNull
    public static final Icon DoctestTest = load("icons/DoctestTest.svg", 1833723969, 2);

    @NotNull
    private static Icon load(@NotNull String path, int cacheKey, int flags) {

        // The path is resolved with this class's class loader, so the SVG must be on that loader's
        // classpath.
        Icon icon = IconManager.getInstance()
                                        .loadRasterizedIcon(path, CidrDoctestIcons.class.getClassLoader(), cacheKey,
                                                            flags);
        return icon;
    }

}
