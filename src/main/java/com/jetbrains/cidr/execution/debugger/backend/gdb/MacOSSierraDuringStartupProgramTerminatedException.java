package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;

/**
 * GDB could not start the program on macOS Sierra or later: the program ended while GDB started it
 * (the system's protection stops GDB from starting programs through a shell).
 */
public class MacOSSierraDuringStartupProgramTerminatedException extends ExecutionException {
  public MacOSSierraDuringStartupProgramTerminatedException(@NotNull Throwable cause) {
    super(GDBBundle.message("error.program.terminated.during.startup.on.macos.sierra", cause.getMessage()), cause);
  }
}
