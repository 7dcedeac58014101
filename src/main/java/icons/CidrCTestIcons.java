/*
 * Loads the CTest icon once, when the class initializes, through IntelliJ's IconManager, which
 * rasterizes the SVG resource found via this class's own class loader. The load helper checks its
 * argument and its result against the @NotNull contracts and throws when either is null.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrCTestIcons {
    @NotNull
    public static final Icon CTest = load("icons/CTest.svg", 89716296873357424L, 0);

    @NotNull
    private static Icon load(@NotNull String path, long cacheKey, int flags) {
        if (path == null) {
            $$$reportNull$$$0(0);
        }

        // Using this class's loader makes the path resolve among the resources packaged with this
        // class.
        Icon icon = IconManager.getInstance().loadRasterizedIcon(path, CidrCTestIcons.class.getClassLoader(), cacheKey, flags);
        // The report helper always throws, so a null icon is never returned.
        if (icon == null) {
            $$$reportNull$$$0(1);
        }

        return icon;
    }

    // Throws for a violated @NotNull contract: 0 is a null argument, 1 a null return value.
    private static void $$$reportNull$$$0(int violation) {
        String pattern;
        switch(violation) {
            case 1:
                pattern = "@NotNull method %s.%s must not return null";
                break;
            default:
                pattern = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        }

        int argumentCount;
        switch(violation) {
            case 1:
                argumentCount = 2;
                break;
            default:
                argumentCount = 3;
        }

        // Violation 0 fills three slots (path, class, method) for its three %s; violation 1 fills
        // only two (class, method).
        Object[] arguments = new Object[argumentCount];
        switch(violation) {
            case 1:
                arguments[0] = "icons/CidrCTestIcons";
                break;
            default:
                arguments[0] = "path";
        }

        switch(violation) {
            case 1:
                arguments[1] = "load";
                break;
            default:
                arguments[1] = "icons/CidrCTestIcons";
        }

        switch(violation) {
            case 1:
                break;
            default:
                arguments[2] = "load";
        }

        String message = String.format(pattern, arguments);
        RuntimeException exception;
        switch(violation) {
            case 1:
                exception = new IllegalStateException(message);
                break;
            default:
                exception = new IllegalArgumentException(message);
        }

        throw exception;
    }
}
