// Stand-in for the host platform's WSLDistribution: one installed Windows Subsystem for Linux distribution, by its id.
package com.intellij.execution.wsl;

import org.jetbrains.annotations.NotNull;

public class WSLDistribution {
  private final String myMsId;

  public WSLDistribution(@NotNull String msId) {
    myMsId = msId;
  }

  public @NotNull String getMsId() {
    return myMsId;
  }

  @Override
  public String toString() {
    return myMsId;
  }
}
