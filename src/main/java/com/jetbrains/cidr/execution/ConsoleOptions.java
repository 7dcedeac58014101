package com.jetbrains.cidr.execution;

/**
 * Run configuration settings that can run the program in an external console window instead of the
 * IDE's own console.
 */
public interface ConsoleOptions {
  boolean isUseExternalConsole();

  void setUseExternalConsole(boolean useExternalConsole);
}
