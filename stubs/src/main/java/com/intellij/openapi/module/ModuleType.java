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
}
