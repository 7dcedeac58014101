/*
 * Holds a debugger driver configuration, an installer and an architecture type, all fixed at
 * construction. The two shorter constructors pass ArchitectureType.UNKNOWN to the three-argument
 * one. The command-line constructor wraps the command line in a TrivialInstaller, so it runs
 * unchanged. getArchitectureId keeps the base class's null, so the type is reached only through
 * getArchitectureType.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Run parameters of a program that runs as it is: the given driver configuration and installer,
 * and the architecture type read from the executable.
 */
public class TrivialRunParameters extends RunParameters {
  @NotNull private final DebuggerDriverConfiguration myDebuggerDriverConfiguration;
  @NotNull private final Installer myInstaller;
  @NotNull private final ArchitectureType myArchitectureType;

  public TrivialRunParameters(@NotNull DebuggerDriverConfiguration configuration, @NotNull GeneralCommandLine commandLine) {
    // The TrivialInstaller returns this command line as is from install() and takes its exe path
    // as the executable file.
    this(configuration, new TrivialInstaller(commandLine), ArchitectureType.UNKNOWN);
  }

  public TrivialRunParameters(@NotNull DebuggerDriverConfiguration configuration, @NotNull Installer installer) {
    this(configuration, installer, ArchitectureType.UNKNOWN);
  }

  public TrivialRunParameters(@NotNull DebuggerDriverConfiguration configuration,
                              @NotNull Installer installer,
                              @NotNull ArchitectureType architectureType) {
    myDebuggerDriverConfiguration = configuration;
    myInstaller = installer;
    myArchitectureType = architectureType;
  }

  @Override
  @NotNull
  public Installer getInstaller() {
    return myInstaller;
  }

  @Override
  @NotNull
  public DebuggerDriverConfiguration getDebuggerDriverConfiguration() {
    return myDebuggerDriverConfiguration;
  }

  /**
   * This is separate from getArchitectureId, which this class leaves returning null.
   */
  @NotNull
  public ArchitectureType getArchitectureType() {
    return myArchitectureType;
  }
}
