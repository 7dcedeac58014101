package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a debug session of a program is started with: the installer that puts the program where it
 * runs and gives its command line, and the configuration of the debugger driver.
 */
public abstract class RunParameters {
  @NotNull
  public abstract Installer getInstaller();

  @NotNull
  public abstract DebuggerDriverConfiguration getDebuggerDriverConfiguration();

  /**
   * The architecture the program runs as, e.g. "arm64"; null when the driver decides.
   */
  @Nullable
  public String getArchitectureId() {
    return null;
  }
}
