/*
 * Exposes an icon constant, built once when the class initializes, by handing its resource path to
 * the platform IconManager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrBoostIcons {

  public static final @NotNull Icon BoostTest = load("icons/BoostTest.svg", 1349715159, 2);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    // The path is resolved through this class's own class loader.
    Icon result = IconManager.getInstance().loadRasterizedIcon(path, CidrBoostIcons.class.getClassLoader(), cacheKey, flags);
    return result;
  }

}
