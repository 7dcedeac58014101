// Stand-in for the host platform's PluginManagerCore: facts about how the IDE runs.
package com.intellij.ide.plugins;

public final class PluginManagerCore {
  private PluginManagerCore() {
  }

  /** Whether the IDE runs from its own source tree; never here. */
  public static boolean isRunningFromSources() {
    return false;
  }
}
