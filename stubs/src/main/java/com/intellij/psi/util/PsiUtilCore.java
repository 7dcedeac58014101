// Stand-in for the host platform's PsiUtilCore: finds the PSI file or directory of a virtual file.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.Nullable;

public final class PsiUtilCore {
  private PsiUtilCore() {
  }

  public static @Nullable PsiFileSystemItem findFileSystemItem(@Nullable Project project, @Nullable VirtualFile file) {
    if (project == null || file == null || !file.isValid()) return null;
    PsiManager manager = PsiManager.getInstance(project);
    return file.isDirectory() ? manager.findDirectory(file) : manager.findFile(file);
  }

  /** The file of a file or directory element, else of the file the element lies in; null for none. */
  public static @Nullable VirtualFile getVirtualFile(@Nullable com.intellij.psi.PsiElement element) {
    if (element == null) return null;
    if (element instanceof PsiFileSystemItem) return ((PsiFileSystemItem)element).getVirtualFile();
    com.intellij.psi.PsiFile file = element.getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }
}
