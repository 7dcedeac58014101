// Stand-in for the host platform's IdeaPluginDescriptor: what is known of an installed plugin.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import org.jetbrains.annotations.NotNull;

public interface IdeaPluginDescriptor {
  @NotNull PluginId getPluginId();

  @NotNull ClassLoader getPluginClassLoader();
}
