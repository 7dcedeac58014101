// Stand-in for the host platform's FileManager: finds the PSI of a file through its PSI manager.
package com.intellij.psi.impl.file.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileManager {
  private final PsiManager myManager;

  public FileManager(@NotNull PsiManager manager) {
    myManager = manager;
  }

  public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
    return myManager.findFile(file);
  }

  /** A view provider of the file that holds one PSI file; events are sent for it only when it is physical. */
  public @NotNull com.intellij.psi.FileViewProvider createFileViewProvider(@NotNull VirtualFile file, boolean eventSystemEnabled) {
    return new com.intellij.psi.SingleRootFileViewProvider(myManager, file, eventSystemEnabled);
  }
}
