// Stand-in for the host platform's FileViewProvider: the link between a virtual file and its syntax trees.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface FileViewProvider {
  @NotNull PsiManager getManager();

  @NotNull VirtualFile getVirtualFile();
}
