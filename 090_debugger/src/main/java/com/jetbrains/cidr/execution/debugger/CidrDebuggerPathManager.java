package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.application.PathManager;
import com.jetbrains.cidr.CidrPluginPathMapper;
import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * Locates the files the debugger plugin brings along.
 */
public final class CidrDebuggerPathManager {
  private CidrDebuggerPathManager() {
  }

  /**
   * The folder of the debugger plugin: the plugin id the path mappers give for this class, under the plugins folder;
   * the home folder when no mapper knows it.
   */
  public static @NotNull File getPluginHome() {
    String pluginId = CidrPluginPathMapper.findPluginId(CidrDebuggerPathManager.class);
    return pluginId == null ? new File(PathManager.getHomePath()) : new File(PathManager.getPluginsPath(), pluginId);
  }
}
