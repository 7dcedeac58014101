// Stand-in for the host platform's ModuleTypeManager: the default module type is the empty one.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public class ModuleTypeManager {
  private static final ModuleTypeManager INSTANCE = new ModuleTypeManager();

  public static @NotNull ModuleTypeManager getInstance() {
    return INSTANCE;
  }

  public @NotNull ModuleType<?> getDefaultModuleType() {
    return EmptyModuleType.getInstance();
  }
}
