// Stand-in for the host platform's MoveFilesOrDirectoriesHandler: moves files and directories into a directory.
package com.intellij.refactoring.move.moveFilesOrDirectories;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import org.jetbrains.annotations.Nullable;

public class MoveFilesOrDirectoriesHandler extends MoveHandlerDelegate {
  /** Files and directories only, into a directory (or a place still to be chosen). */
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    for (PsiElement element : elements) {
      if (!(element instanceof PsiFileSystemItem)) return false;
    }
    return targetContainer == null || targetContainer instanceof PsiDirectory;
  }

  /** The elements to move in place of the given ones; these themselves. */
  public PsiElement @Nullable [] adjustForMove(Project project, PsiElement[] sourceElements, PsiElement targetElement) {
    return sourceElements;
  }

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    if (!(targetContainer instanceof PsiDirectory)) return;
    new MoveFilesOrDirectoriesProcessor(project, elements, (PsiDirectory)targetContainer, false, false, false, callback, null).run();
  }
}
