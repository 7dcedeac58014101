// Stand-in for the host platform's MoveHandlerDelegate: a way of moving some kinds of elements.
package com.intellij.refactoring.move;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public abstract class MoveHandlerDelegate {
  public boolean canMove(DataContext dataContext) {
    return false;
  }

  public boolean isValidTarget(@Nullable PsiElement targetElement, PsiElement[] sources) {
    return false;
  }

  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
  }
}
