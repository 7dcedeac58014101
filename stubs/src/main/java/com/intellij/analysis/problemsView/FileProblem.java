// Stand-in for the host platform's problems-view FileProblem: a problem at a place in a file.
package com.intellij.analysis.problemsView;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface FileProblem extends Problem {
  @NotNull VirtualFile getFile();

  default int getLine() {
    return -1;
  }

  default int getColumn() {
    return -1;
  }
}
