package com.jetbrains.cidr.execution.instruments;

import com.jetbrains.cidr.xcode.Xcode;
import org.jetbrains.annotations.NotNull;

/** Where the Instruments profiler of the selected Xcode lies. */
public final class InstrumentsManager {
  private InstrumentsManager() {
  }

  /** The Instruments application bundle among the selected Xcode's applications. */
  @NotNull
  public static String getPathToInstruments() {
    return Xcode.getApplicationsSubFilePath("Instruments.app");
  }
}
