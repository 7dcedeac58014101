/*
 * Holds the makefile Swing icons, each loaded once at class initialization by having the platform
 * IconManager rasterize an SVG resource found through this class's class loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ClionMakefileIcons {

  @NotNull
  public static final Icon Makefile = load("icons/makefile.svg", -1568249656, 0);

  @NotNull
  public static final Icon MakefileApp = load("icons/makefileApp.svg", -1448693093, 0);

  @NotNull
  public static final Icon MakefileLoadChanges = load("icons/makefileLoadChanges.svg", 292858415, 2);

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    @NotNull Icon icon = IconManager.getInstance().loadRasterizedIcon(path, ClionMakefileIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }
}
