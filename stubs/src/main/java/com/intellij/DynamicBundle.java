// Stand-in for the host platform's DynamicBundle: a message bundle of the plug-in's class loader.
package com.intellij;

import org.jetbrains.annotations.NotNull;

public class DynamicBundle extends AbstractBundle {
  protected DynamicBundle(@NotNull String pathToBundle) {
    super(pathToBundle);
  }

  public DynamicBundle(@NotNull Class<?> bundleClass, @NotNull String pathToBundle) {
    super(bundleClass, pathToBundle);
  }

  /** The resource bundle at the path, loaded through the class loader of the given class. */
  public static @NotNull java.util.ResourceBundle getBundle(@NotNull String pathToBundle, @NotNull Class<?> bundleClass) {
    return java.util.ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, bundleClass.getClassLoader());
  }
}
