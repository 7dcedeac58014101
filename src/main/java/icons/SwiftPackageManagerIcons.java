/*
 * Icons for Swift Package Manager views, loaded once into constants from SVG resources through the
 * IDE icon manager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class SwiftPackageManagerIcons {
  /**
   * Uses the same loading scheme as the other icon holder, but resolves paths on this class's own
   * class loader.
   */
  private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
    //noinspection ConstantConditions
    return IconManager.getInstance().loadRasterizedIcon(path, SwiftPackageManagerIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Only this icon passes flags 2; the other three pass 0.
   */
  public static final @NotNull Icon LoadSwiftPackageManagerChanges = load("icons/loadSwiftPackageManagerChanges.svg", 5432481012539448046L, 2);

  public static final @NotNull Icon LocalSwiftPackage = load("icons/localSwiftPackage.svg", -8306784720891944253L, 0);

  public static final @NotNull Icon RemoteSwiftPackage = load("icons/remoteSwiftPackage.svg", -6947943207840306689L, 0);

  public static final @NotNull Icon SwiftPackageManifest = load("icons/swiftPackageManifest.svg", -1846999524185965161L, 0);
}
