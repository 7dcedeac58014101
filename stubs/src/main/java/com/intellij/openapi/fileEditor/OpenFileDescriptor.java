// Stand-in for the host platform's OpenFileDescriptor: a file and a 0-based line and column to open it at.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class OpenFileDescriptor implements com.intellij.pom.Navigatable {
  private final Project project;
  private final VirtualFile file;
  private final int line;
  private final int column;

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int logicalLine, int logicalColumn) {
    this.project = project;
    this.file = file;
    this.line = logicalLine;
    this.column = logicalColumn;
  }

  public @NotNull Project getProject() {
    return project;
  }

  public @NotNull VirtualFile getFile() {
    return file;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file) {
    this(project, file, -1, -1);
  }

  /** Moves the editor's caret to this place; the caret is the host editor's. */
  public void navigateIn(@NotNull com.intellij.openapi.editor.Editor e) {
  }
}
