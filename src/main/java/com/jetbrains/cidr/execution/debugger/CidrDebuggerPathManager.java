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

  /**
   * The helper {@code name} (winbreak32.exe, winbreak64.exe: it interrupts a program GDB runs on Windows) in the plugin's bin folder.
   */
  public static @NotNull File getWinbreakFile(@NotNull String name) {
    return new File(new File(getPluginHome(), "bin"), name);
  }

  /** The GDB pretty-printers of the C++ standard library the plugin brings (its bin/pretty_printers/gdb folder). */
  public static @NotNull File getBundledGDBSTLPrettyPrinters() {
    return new File(getPluginHome(), "bin/pretty_printers/gdb");
  }

  /** The pretty-printers of Qt types the plugin brings (its bin/pretty_printers/qt folder). */
  public static @NotNull File getBundledQtPrinters() {
    return new File(getPluginHome(), "bin/pretty_printers/qt");
  }
}
