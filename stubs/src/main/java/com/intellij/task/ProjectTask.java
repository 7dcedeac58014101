// Stand-in for the host platform's ProjectTask: one task of a build.
package com.intellij.task;

import org.jetbrains.annotations.NotNull;

public interface ProjectTask {
  @NotNull String getPresentableName();
}
