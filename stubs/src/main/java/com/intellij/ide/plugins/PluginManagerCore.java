// Stand-in for the host platform's PluginManagerCore: the installed plugins: the one the launcher loaded (with the plugin ids
// it declares as its modules, the plugins it stands for); none other is installed here.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginManagerCore {
  private PluginManagerCore() {
  }

  public static @Nullable IdeaPluginDescriptor getPlugin(@Nullable PluginId id) {
    PluginDescriptorLoader.Descriptor loaded = PluginDescriptorLoader.loaded();
    if (id == null || !id.getIdString().equals(loaded.id()) && !loaded.modules().contains(id.getIdString())) return null;
    return new IdeaPluginDescriptor() {
      @Override
      public @NotNull PluginId getPluginId() {
        return PluginId.getId(loaded.id());
      }

      @Override
      public @NotNull ClassLoader getPluginClassLoader() {
        return PluginManagerCore.class.getClassLoader();
      }
    };
  }

  /** Whether the IDE runs from its own source tree; never here. */
  public static boolean isRunningFromSources() {
    return false;
  }
}
