/*
 * Loads an SVG icon once, when the class initializes, through the platform IconManager, finding
 * the resource with this class's class loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrCatchIcons {
  public static final @NotNull Icon CatchTest = load("icons/CatchTest.svg", 395044920200713837L, 2);

  /**
   * Passes the cache key and flags through unchanged.
   */
  private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
    Icon icon = IconManager.getInstance().loadRasterizedIcon(path, CidrCatchIcons.class.getClassLoader(), cacheKey, flags);

    return icon;
  }
}
