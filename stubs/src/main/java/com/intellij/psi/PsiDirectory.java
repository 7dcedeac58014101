// Stand-in for the host platform's PsiDirectory: the parsed view of a directory.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface PsiDirectory {
  @NotNull VirtualFile getVirtualFile();

  @NotNull String getName();

  @NotNull Project getProject();
}
