// Stand-in for the host platform's SingleRootFileViewProvider: the view of a file that holds one PSI file.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleRootFileViewProvider implements FileViewProvider {
  private final PsiManager myManager;
  private final VirtualFile myFile;
  private PsiFile myPsi;

  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile file, @SuppressWarnings("unused") boolean eventSystemEnabled) {
    myManager = manager;
    myFile = file;
  }

  @Override
  public @NotNull PsiManager getManager() {
    return myManager;
  }

  @Override
  public @NotNull VirtualFile getVirtualFile() {
    return myFile;
  }

  /** Makes the file the one this provider hands out. */
  public void forceCachedPsi(@NotNull PsiFile psiFile) {
    myPsi = psiFile;
  }

  @Override
  public @Nullable PsiFile getPsi(@NotNull Language target) {
    return myPsi;
  }
}
