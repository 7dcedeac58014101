// Stand-in for the host platform's ModuleType: a kind of module, known by its id.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public class ModuleType<T> {
  private final String id;

  protected ModuleType(@NotNull String id) {
    this.id = id;
  }

  public final @NotNull String getId() {
    return id;
  }

  /**
   * Here name and description echo the id; the platform leaves both abstract.
   */
  public @NotNull String getName() {
    return id;
  }

  public @NotNull String getDescription() {
    return id;
  }

  public @org.jetbrains.annotations.Nullable javax.swing.Icon getNodeIcon(boolean isOpened) {
    return null;
  }

  public @org.jetbrains.annotations.Nullable T createModuleBuilder() {
    return null;
  }

  public boolean isSupportedRootType(org.jetbrains.jps.model.module.JpsModuleSourceRootType<?> type) {
    return true;
  }
}
