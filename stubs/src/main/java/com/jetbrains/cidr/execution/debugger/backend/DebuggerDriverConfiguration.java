// Stand-in for the product's debugger driver configuration (the debugger engine, which would outgrow all its callers): how a debugger driver is started.
package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.LocalHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DebuggerDriverConfiguration {
  public abstract @NotNull DebuggerDriver createDriver(@NotNull DebuggerDriver.Handler handler, @NotNull ArchitectureType architectureType)
    throws ExecutionException;

  public abstract @NotNull GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver, @NotNull ArchitectureType architectureType)
    throws ExecutionException;

  /** Starts the debugger engine's process on the host machine. */
  public @NotNull BaseProcessHandler<?> createDebugProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    return getHostMachine().createProcess(commandLine, false, false);
  }

  public @NotNull HostMachine getHostMachine() {
    return LocalHost.INSTANCE;
  }

  /** A path the engine reports, as a path on this machine; kept as given. */
  public @Nullable String convertToLocalPath(@Nullable String absolutePath) {
    return absolutePath;
  }

  /** A path on this machine, as the engine's environment names it; kept as given. */
  public @Nullable String convertToEnvPath(@Nullable String localPath) {
    return localPath;
  }

  public boolean isElevated() {
    return false;
  }

  public boolean emulateTerminal() {
    return false;
  }

  /** Whether the debugger this configuration starts can attach to a running process. */
  public boolean isAttachSupported() {
    return true;
  }
}
