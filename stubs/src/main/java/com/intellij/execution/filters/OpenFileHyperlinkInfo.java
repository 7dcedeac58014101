// Stand-in for the host platform's OpenFileHyperlinkInfo: a console link to a place in a file
// (0-based line and column); with no editor here, following it opens nothing.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class OpenFileHyperlinkInfo implements HyperlinkInfo {
  private final Project project;
  private final VirtualFile file;
  private final int line;
  private final int column;

  public OpenFileHyperlinkInfo(@NotNull Project project, @NotNull VirtualFile file, int line, int column) {
    this.project = project;
    this.file = file;
    this.line = line;
    this.column = column;
  }

  public OpenFileHyperlinkInfo(@NotNull Project project, @NotNull VirtualFile file, int line) {
    this(project, file, line, 0);
  }

  public @NotNull VirtualFile getVirtualFile() {
    return file;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  @Override
  public void navigate(@NotNull Project project) {
  }

  public OpenFileHyperlinkInfo(@NotNull com.intellij.openapi.fileEditor.OpenFileDescriptor descriptor) {
    this(descriptor.getProject(), descriptor.getFile(), descriptor.getLine(), descriptor.getColumn());
  }
}
