/*
 * Holds the Boost test icon, loaded once into a static field through the platform icon manager
 * using this class's class loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrBoostIcons {
  public static final @NotNull Icon BoostTest = load("icons/BoostTest.svg", 2658325838592745366L, 2);

  private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, CidrBoostIcons.class.getClassLoader(), cacheKey, flags);
  }
}
