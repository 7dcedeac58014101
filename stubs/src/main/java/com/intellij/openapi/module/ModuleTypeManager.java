// Stand-in for the host platform's ModuleTypeManager: the default module type is the empty one.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public class ModuleTypeManager {
  /**
   * A plain ModuleTypeManager here; the platform's getInstance gives its ModuleTypeManagerImpl
   * application service.
   */
  private static final ModuleTypeManager INSTANCE = new ModuleTypeManager();

  public static @NotNull ModuleTypeManager getInstance() {
    return INSTANCE;
  }

  public @NotNull ModuleType<?> getDefaultModuleType() {
    return EmptyModuleType.getInstance();
  }

  private final java.util.Map<String, ModuleType<?>> registered = new java.util.concurrent.ConcurrentHashMap<>();

  public void registerModuleType(@NotNull ModuleType<?> type) {
    registered.put(type.getId(), type);
  }

  public ModuleType<?> findByID(@org.jetbrains.annotations.Nullable String moduleTypeId) {
    ModuleType<?> type = moduleTypeId == null ? null : registered.get(moduleTypeId);
    if (type == null && moduleTypeId != null) {
      type = com.intellij.openapi.extensions.ExtensionPointName.<ModuleType<?>>create("com.intellij.moduleType")
        .findFirstSafe(t -> moduleTypeId.equals(t.getId()));
    }
    return type != null ? type : getDefaultModuleType();
  }
}
