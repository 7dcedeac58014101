/*
 * Loads a fixed set of rasterized icons once, when the class is initialized, and keeps them in
 * public constants. Each load goes through the platform IconManager with this class's own class
 * loader, and both the path and the result are checked for null. Any null is turned into an
 * exception by the reporting helper.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CLionEmbeddedIcons {
  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    if (path == null) $$$reportNull$$$0(0);
    // The class loader makes the path resolve against this class's classpath; cacheKey and flags
    // are passed through unchanged.
    Icon icon = IconManager.getInstance().loadRasterizedIcon(path, CLionEmbeddedIcons.class.getClassLoader(), cacheKey, flags);
    if (icon == null) $$$reportNull$$$0(1);
    return icon;
  }

  static public final @NotNull Icon STM32CubeMX = load("icons/STM32CubeMX.svg", -921727194, 0);

  static public final @NotNull Icon ResetMcu = load("icons/ResetMcu.svg", -1119328074, 2);

  static public final @NotNull Icon OcdRunConfiguration = load("icons/OcdRunConfiguration.svg", -756956259, 0);

  static public final @NotNull Icon IOCFileType = load("icons/IOCFileType.svg", -1797343991, 0);

  static public final @NotNull Icon CustomGdbRunConfiguration = load("icons/CustomGdbRunConfiguration.svg", -1629817502, 0);

  // 0: null "path" argument of load, 1: null result of load
  private static void $$$reportNull$$$0(int n) {
    Object[] args;
    String format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    // Code 0 takes the default branch, which builds the three-argument parameter message; code 1
    // builds the two-argument return-value message.
    switch (n) {
      default: {
        args = new Object[3];
        args[0] = "path";
        args[1] = "icons/CLionEmbeddedIcons";
        args[2] = "load";
        break;
      }
      case 1: {
        args = new Object[]{"icons/CLionEmbeddedIcons", "load"};
        break;
      }
    }
    switch (n) {
        case 1: {
          format = "@NotNull method %s.%s must not return null";
          break;
        }
    }
    String message = String.format(format, args);
    // A null result (code 1) throws IllegalStateException, while a null path falls through to
    // IllegalArgumentException.
    switch (n) {
      case 1: {
        throw new IllegalStateException(message);
      }
    }
    throw new IllegalArgumentException(message);
  }
}
