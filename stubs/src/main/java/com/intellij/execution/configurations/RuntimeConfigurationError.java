// Stand-in for the host platform's RuntimeConfigurationError: a run configuration error that prevents running it.
package com.intellij.execution.configurations;

public class RuntimeConfigurationError extends RuntimeConfigurationException {
  public RuntimeConfigurationError(String message) {
    super(message);
  }
}
