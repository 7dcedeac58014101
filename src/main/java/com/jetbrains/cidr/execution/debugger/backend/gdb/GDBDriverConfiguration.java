package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * How the GDB driver is started: the gdb executable ("gdb" from the PATH unless a subclass names another one),
 * run with its machine interface.
 */
public class GDBDriverConfiguration extends DebuggerDriverConfiguration {
  private boolean myContinueAfterAttachNeeded = true;

  /**
   * Whether the target is resumed once GDB has attached to it; a session that only reads a target another session
   * controls leaves it as it is.
   */
  public boolean getContinueAfterAttachNeeded() {
    return myContinueAfterAttachNeeded;
  }

  public void setContinueAfterAttachNeeded(boolean continueAfterAttachNeeded) {
    myContinueAfterAttachNeeded = continueAfterAttachNeeded;
  }

  /**
   * The gdb executable to run.
   */
  public @NotNull String getGDBExecutablePath() {
    return "gdb";
  }

  @Override
  public @NotNull DebuggerDriver createDriver(@NotNull DebuggerDriver.Handler handler, @NotNull ArchitectureType architectureType)
    throws ExecutionException {
    return new GDBDriver(handler, this, architectureType);
  }

  /**
   * {@code gdb --interpreter=mi2}: GDB talks the machine interface (version 2) the driver reads.
   */
  @Override
  public @NotNull GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver, @NotNull ArchitectureType architectureType)
    throws ExecutionException {
    return new GeneralCommandLine(getGDBExecutablePath(), "--interpreter=mi2");
  }
}
