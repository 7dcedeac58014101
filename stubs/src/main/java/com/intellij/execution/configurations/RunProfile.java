// Stand-in for the host platform's RunProfile: something that can be run.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

public interface RunProfile {
  @NotNull String getName();
}
