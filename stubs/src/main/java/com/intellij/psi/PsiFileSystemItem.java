// Stand-in for the host platform's PsiFileSystemItem: a file or directory in the PSI.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.PsiElementProcessor;
import org.jetbrains.annotations.NotNull;

public interface PsiFileSystemItem extends PsiElement, com.intellij.pom.Navigatable {
  VirtualFile getVirtualFile();

  boolean isDirectory();

  @NotNull String getName();

  boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor);
}
