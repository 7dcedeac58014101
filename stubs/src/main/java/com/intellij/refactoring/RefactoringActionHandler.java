// Stand-in for the host platform's RefactoringActionHandler: performs a refactoring on the editor's caret or on chosen elements.
package com.intellij.refactoring;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface RefactoringActionHandler {
  void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext);

  void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext);
}
