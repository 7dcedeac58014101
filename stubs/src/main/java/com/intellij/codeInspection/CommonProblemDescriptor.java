// Stand-in for the host platform's CommonProblemDescriptor: a reported problem, with or without a place in a file.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;

public interface CommonProblemDescriptor {
  @NotNull String getDescriptionTemplate();
}
