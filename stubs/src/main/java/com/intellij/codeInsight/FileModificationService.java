// Stand-in for the host platform's FileModificationService: makes files ready to be written before an edit.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public class FileModificationService {
  private static final FileModificationService INSTANCE = new FileModificationService();

  public static @NotNull FileModificationService getInstance() {
    return INSTANCE;
  }

  /** Whether every element's file may be written; no version control is asked to unlock one here. */
  public boolean preparePsiElementsForWrite(@NotNull Collection<? extends PsiElement> elements) {
    for (PsiElement element : elements) {
      PsiFile file = element instanceof PsiFile psiFile ? psiFile : element.getContainingFile();
      if (file != null && file.getVirtualFile() != null && !file.getVirtualFile().isWritable()) return false;
    }
    return true;
  }
}
