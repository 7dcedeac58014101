// Stand-in for the host platform's RuntimeConfigurationWarning: a problem of a run configuration that does not keep it from running.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

public class RuntimeConfigurationWarning extends RuntimeConfigurationException {
  public RuntimeConfigurationWarning(@NotNull String message) {
    super(message);
  }
}
