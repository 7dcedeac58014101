/*
 * Holds CLion icon constants, loaded from SVG resources through IconManager with this class's
 * class loader. Some have a second path under icons/expui, and the toolchain environment icons sit
 * in a nested class.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CLionIcons {
  public static final @NotNull Icon CustomFolder = load("icons/customFolder.svg", "icons/expui/customFolder.svg", 2095575402, 0);

  public static final @NotNull Icon Vcpkg = load("icons/vcpkg.svg", 1181399819, 0);

  /**
   * Used for icons that give only one path, and passes the cache key and flags through unchanged.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, CLionIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Used for icons that also give an alternate path under icons/expui.
   */
  private static @NotNull Icon load(@NotNull String path, @NotNull String expUIPath, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, expUIPath, CLionIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Its constants load when this nested class is first used, not with the outer class, and they go
   * through the outer class's private load methods.
   */
  public static final class Environments {
    public static final @NotNull Icon Cygwin = load("icons/environments/cygwin.svg", -1849153413, 0);

    public static final @NotNull Icon MinGW = load("icons/environments/minGW.svg", -34689792, 0);

    public static final @NotNull Icon MSVC = load("icons/environments/MSVC.svg", 422367042, 0);

    public static final @NotNull Icon RemoteToolSet = load("icons/environments/remoteToolSet.svg", "icons/expui/remoteToolSet.svg", 927218432, 0);
  }
}
