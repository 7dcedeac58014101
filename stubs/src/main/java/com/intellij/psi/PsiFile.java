// Stand-in for the host platform's PsiFile: the parsed view of a file.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile {
  VirtualFile getVirtualFile();

  String getName();

  Project getProject();
}
