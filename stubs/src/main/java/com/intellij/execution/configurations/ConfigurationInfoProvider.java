// Stand-in for the host platform's ConfigurationInfoProvider: gives a runner the configuration its settings belong to.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

public interface ConfigurationInfoProvider {
  @NotNull RunProfile getConfiguration();
}
