// Stand-in for the host platform's IconLoader: loads icons and makes their disabled look (icons are
// not painted here, so the disabled icon is the icon itself).
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class IconLoader {
  private IconLoader() {
  }

  public static @NotNull Icon getDisabledIcon(@NotNull Icon icon) {
    return icon;
  }

  public static @NotNull Icon getDisabledIcon(@NotNull Icon icon, @org.jetbrains.annotations.Nullable java.awt.Component ancestor) {
    return getDisabledIcon(icon);
  }

  /** The icon at a path of the plug-in's resources. */
  public static @NotNull Icon getIcon(@NotNull String path) {
    return getIcon(path, IconLoader.class);
  }

  public static @NotNull Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
    return com.intellij.ui.IconManager.getInstance().getIcon(path, aClass);
  }

  public static @NotNull Icon getTransparentIcon(@NotNull Icon icon, float alpha) {
    return icon;
  }
}
