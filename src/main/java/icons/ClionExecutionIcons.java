/*
 * Holds icon constants for debugging and execution, loaded through IconManager with this class's
 * class loader when the class initializes. The two debug target icons give only one path, and the
 * rest also give an icons/expui path.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ClionExecutionIcons {
  public static final @NotNull Icon CoreDumpDebug = load("icons/coreDumpDebug.svg", "icons/expui/coreDumpDebug.svg", 66902836, 0);

  public static final @NotNull Icon DebugTargetComputer = load("icons/debugTargetComputer.svg", -528085609, 2);

  public static final @NotNull Icon DebugTargetController = load("icons/debugTargetController.svg", 1671027758, 2);

  public static final @NotNull Icon PeripheralView = load("icons/peripheralView.svg", "icons/expui/peripheralView.svg", -1948395108, 0);

  /**
   * Used by the two debug target icons, which have no icons/expui variant.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, ClionExecutionIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Used for the icons that also give an alternate path under icons/expui.
   */
  private static @NotNull Icon load(@NotNull String path, @NotNull String expUIPath, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, expUIPath, ClionExecutionIcons.class.getClassLoader(), cacheKey, flags);
  }
}
