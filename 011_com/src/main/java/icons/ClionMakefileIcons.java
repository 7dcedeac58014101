/*
 * Provides three SVG icons as constants, each loaded once during class initialization through the
 * IDE icon manager, which resolves the path with this class's class loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ClionMakefileIcons {
  public static final @NotNull Icon Makefile = load("icons/makefile.svg", -8376093009317382483L, 0);
  public static final @NotNull Icon MakefileLoadChanges = load("icons/makefileLoadChanges.svg", -7363107250448355215L, 2);
  public static final @NotNull Icon MakefileToolWindow = load("icons/makefileToolWindow.svg", -3030850275229720534L, 2);

  /**
   * Passes the cache key and flags through unchanged to the icon manager.
   */
  private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, ClionMakefileIcons.class.getClassLoader(), cacheKey, flags);
  }
}
