package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

/**
 * Decides which toolchain kinds a product offers. A product may register its own as an application
 * service; by default every kind is available.
 */
public class ToolchainsCustomizer {
  private static final ToolchainsCustomizer DEFAULT = new ToolchainsCustomizer();

  public static @NotNull ToolchainsCustomizer getInstance() {
    ToolchainsCustomizer customizer = ApplicationManager.getApplication() == null
                                      ? null : ApplicationManager.getApplication().getService(ToolchainsCustomizer.class);
    return customizer != null ? customizer : DEFAULT;
  }

  public boolean isAvailable(@NotNull CPPToolSet.Kind kind) {
    return true;
  }

  /** Whether the IDE ships its own CMake, GDB and MinGW: only when its home holds them. */
  public boolean hasBundledTools() {
    return CMakeExecutableTool.hasBundledCMake() || GDB.hasBundledGDB();
  }
}
