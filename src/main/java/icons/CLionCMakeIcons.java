/*
 * Holds CMake-related icon constants, each loaded from an SVG resource through IconManager with
 * this class's class loader when the class initializes.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CLionCMakeIcons {
  public static final @NotNull Icon CMakeLoadChanges = load("icons/CMakeLoadChanges.svg", -1609183960, 2);

  public static final @NotNull Icon CMakeTarget_Executable = load("icons/CMakeTarget_Executable.svg", "icons/expui/CMakeTargetExecutable.svg", 360872159, 0);

  public static final @NotNull Icon CMakeToolWindow = load("icons/CMakeToolWindow.svg", "icons/expui/CMakeToolWindow.svg", -1598679078, 2);

  /**
   * Used for icons with no icons/expui counterpart, and passes the cache key and flags through
   * unchanged.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, CLionCMakeIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Passes a second image path under icons/expui along with the main one.
   */
  private static @NotNull Icon load(@NotNull String path, @NotNull String expUIPath, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, expUIPath, CLionCMakeIcons.class.getClassLoader(), cacheKey, flags);
  }
}
