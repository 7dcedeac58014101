// Stand-in for the host platform's PluginManagerCore: the installed plugins; none other is installed here.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import org.jetbrains.annotations.Nullable;

public final class PluginManagerCore {
  private PluginManagerCore() {
  }

  public static @Nullable IdeaPluginDescriptor getPlugin(@Nullable PluginId id) {
    return null;
  }

  /** Whether the IDE runs from its own source tree; never here. */
  public static boolean isRunningFromSources() {
    return false;
  }
}
