/*
 * Holds the project-model framework icon as a constant that is loaded once, at class
 * initialization, through the platform IconManager using this class's own class loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrProjectModelIcons {

  @NotNull
  public static final Icon Framework = load("icons/framework.svg", 305838795, 0);

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    Icon icon = IconManager
        .getInstance()
        .loadRasterizedIcon(path, CidrProjectModelIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }

}
