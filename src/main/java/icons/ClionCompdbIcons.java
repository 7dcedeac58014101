/*
 * Exposes one icon, CompDBLoadChanges, loaded once during class initialization by asking the
 * platform IconManager to load an SVG resource through this class's class loader. The loader
 * checks its path argument and its result for null and throws through a reporting helper if either
 * is null.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ClionCompdbIcons {

    /**
     * Loaded in the static initializer, so a null result throws IllegalStateException and class
     * initialization fails.
     */
    public static final @NotNull Icon CompDBLoadChanges =
        load("icons/compDBLoadChanges.svg",-927429679,2);

    private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
        if (path == null) {
            $$$reportNull$$$0(0);
        }

        // This class's own loader resolves the resource path against its classpath.
        Icon icon = IconManager.getInstance().loadRasterizedIcon(path, ClionCompdbIcons.class.getClassLoader(), cacheKey, flags);
        if (icon == null) {
            $$$reportNull$$$0(1);
        }

        return icon;
    }

    // Reports a violated @NotNull contract: 0 for the "path" argument, 1 for the return value of load.
    private static void $$$reportNull$$$0(int index) {
        String format;
        switch (index) {
            case 1:
                format = "@NotNull method %s.%s must not return null";
                break;
            case 0:
            default:
                format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
        }

        int size;
        switch (index) {
            case 1:
                size = 2;
                break;
            case 0:
            default:
                size = 3;
                break;
        }

        // Index 0 fills three slots, giving "Argument for @NotNull parameter 'path' of
        // icons/ClionCompdbIcons.load must not be null"; index 1 fills two, giving "@NotNull
        // method icons/ClionCompdbIcons.load must not return null".
        Object[] args = new Object[size];
        switch (index) {
            case 0:
            default:
                args[0] = "path";
                break;
            case 1:
                args[0] = "icons/ClionCompdbIcons";
        }

        switch (index) {
            case 0:
            default:
                args[1] = "icons/ClionCompdbIcons";
                break;
            case 1:
                args[1] = "load";
        }

        // Case 1 must skip this write, since its array has only two slots.
        switch (index) {
            case 0:
            default:
                args[2] = "load";
                break;
            case 1:
                break;
        }

        String message = String.format(format, args);
        RuntimeException exception;
        switch (index) {
            case 0:
            default:
                exception = new IllegalArgumentException(message);
                break;
            case 1:
                exception = new IllegalStateException(message);
                break;
        }
        // The helper always throws, so load never continues with a null value.
        throw exception;
    }
}
