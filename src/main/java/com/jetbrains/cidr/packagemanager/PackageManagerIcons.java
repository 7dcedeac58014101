/*
 * Exposes icon constants that are loaded once, when the class initializes, through the IntelliJ
 * icon manager.
 */
package com.jetbrains.cidr.packagemanager;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PackageManagerIcons {
  public static final @NotNull Icon Vcpkg = load("icons/vcpkg.svg", 1181399819, 0);

  private static @NotNull Icon load(
    @NotNull String path, int cacheKey, int flags
  ) {
    // Resolves the resource path with this class's class loader and passes the cache key and flags
    // through unchanged.
    Icon icon =
      IconManager.getInstance().loadRasterizedIcon(path, PackageManagerIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }
}
