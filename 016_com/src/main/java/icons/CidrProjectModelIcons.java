/*
 * Exposes a single framework icon, loaded once at class initialization through IconManager with
 * this class's class loader, a fixed cache key and flags 0.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class CidrProjectModelIcons {
  public static final @NotNull Icon Framework = load("icons/framework.svg", 1186794448, 0);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    Icon icon = IconManager.getInstance().loadRasterizedIcon(path, CidrProjectModelIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }
}
