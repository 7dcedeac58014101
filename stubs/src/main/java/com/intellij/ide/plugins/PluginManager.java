// Stand-in for the host platform's PluginManager: looks up installed plugins (as PluginManagerCore does).
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginManager {
  private static final PluginManager INSTANCE = new PluginManager();

  public static @NotNull PluginManager getInstance() {
    return INSTANCE;
  }

  public @Nullable IdeaPluginDescriptor findEnabledPlugin(@NotNull PluginId id) {
    return PluginManagerCore.getPlugin(id);
  }
}
