// Stand-in for the host platform's ExecutionTargetListener: told when the project's active execution target changes.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public interface ExecutionTargetListener {
  void activeTargetChanged(@NotNull ExecutionTarget newTarget);
}
