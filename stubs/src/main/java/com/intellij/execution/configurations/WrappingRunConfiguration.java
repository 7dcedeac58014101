// Stand-in for the host platform's WrappingRunConfiguration: a run configuration that runs another one, its peer.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

public interface WrappingRunConfiguration<T extends RunConfiguration> extends RunConfiguration {
  @NotNull T getPeer();
}
