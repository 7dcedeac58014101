package com.jetbrains.cidr.cpp.execution.gdbserver;

import com.jetbrains.cidr.cpp.execution.debugger.embedded.OpenOcdConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * When a gdbserver run sends the program to the target first: every run, only after it changed, or never.
 */
public enum DownloadType {
  ALWAYS, UPDATED_ONLY, NONE;

  @Override
  public @NotNull String toString() {
    return OpenOcdConfiguration.toBeautyString(super.toString());
  }
}
