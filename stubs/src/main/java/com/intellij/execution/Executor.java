// Stand-in for the host platform's Executor: a way to run a profile (run, debug, ...).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public interface Executor {
  @NotNull String getId();
}
