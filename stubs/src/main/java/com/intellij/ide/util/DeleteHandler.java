// Stand-in for the host platform's DeleteHandler: deletes PSI elements (files, directories) in a write action.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class DeleteHandler {
  private DeleteHandler() {
  }

  public static void deletePsiElement(PsiElement @NotNull [] elements, @NotNull Project project) {
    deletePsiElement(elements, project, true);
  }

  /** Deletes the elements; the stand-in asks for no confirmation. */
  public static void deletePsiElement(PsiElement @NotNull [] elements, @NotNull Project project, boolean needConfirmation) {
    ApplicationManager.getApplication().runWriteAction(() -> {
      for (PsiElement element : elements) {
        if (element.isValid()) element.delete();
      }
    });
  }
}
