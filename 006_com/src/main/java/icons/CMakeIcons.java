/*
 * Holds three icon constants, each loaded once during class initialization from an SVG resource on
 * this class's loader through the shared load helper.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CMakeIcons {
  public static final @NotNull Icon CMake = load("icons/CMake.svg", -853607475434723219L, 0);
  public static final @NotNull Icon CMake_Function =
    load("icons/CMake_Function.svg", -7209380826842595071L, 0);
  public static final @NotNull Icon CMake_Macro =
    load("icons/CMake_Macro.svg", 2412642316990073277L, 1);

  /**
   * Passes the resource path, cache key and flags unchanged to the platform IconManager singleton.
   */
  private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, CMakeIcons.class.getClassLoader(), cacheKey, flags);
  }
}
