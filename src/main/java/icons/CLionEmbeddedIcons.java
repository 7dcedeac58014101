/*
 * Declares fixed icon constants, each built once during class initialization by passing an SVG
 * resource path, an integer cache key and a flags value to the platform icon manager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CLionEmbeddedIcons {
  public static final @NotNull Icon CustomGdbRunConfiguration = load("icons/CustomGdbRunConfiguration.svg", 117359429, 0);

  public static final @NotNull Icon IOCFileType = load("icons/IOCFileType.svg", 2001063312, 0);

  public static final @NotNull Icon OcdRunConfiguration = load("icons/OcdRunConfiguration.svg", 2077555336, 0);

  public static final @NotNull Icon ResetMcu = load("icons/ResetMcu.svg", -1439202999, 2);

  public static final @NotNull Icon STM32CubeMX = load("icons/STM32CubeMX.svg", 1359448526, 0);

  /**
   * Resolves the path through this class's own class loader, so the SVG files must be packaged
   * beside this class; the cache key and flags pass through unchanged.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, CLionEmbeddedIcons.class.getClassLoader(), cacheKey, flags);
  }
}
