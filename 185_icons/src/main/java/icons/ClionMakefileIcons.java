/*
 * Exposes the Makefile icons as constants, each loaded once during class initialization by asking
 * the IDE icon manager for a rasterized icon.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ClionMakefileIcons {
  @NotNull public static final Icon Makefile =
    load("icons/makefile.svg", 1978009233, 0);

  @NotNull public static final Icon MakefileApp =
    load("icons/makefileApp.svg", 367503563, 0);

  @NotNull public static final Icon MakefileLoadChanges =
    load("icons/makefileLoadChanges.svg", 1478571439, 2);

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    // Passes this class's loader so the icon paths resolve among its own resources.
    Icon icon = IconManager.getInstance()
      .loadRasterizedIcon(path, ClionMakefileIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }
}
