// Stand-in for the host platform's XSourcePosition: a place in a file, by 0-based line and offset.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface XSourcePosition {
  int getLine();

  int getOffset();

  @NotNull VirtualFile getFile();

  /** Where to go to show this position. */
  default @NotNull com.intellij.pom.Navigatable createNavigatable(@NotNull com.intellij.openapi.project.Project project) {
    return new com.intellij.openapi.fileEditor.OpenFileDescriptor(project, getFile(), getLine(), 0);
  }
}
