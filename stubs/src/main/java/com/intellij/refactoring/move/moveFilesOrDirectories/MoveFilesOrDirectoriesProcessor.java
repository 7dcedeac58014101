// Stand-in for the host platform's MoveFilesOrDirectoriesProcessor: moves files and directories into a directory on disk; with no syntax trees there are no references to update.
package com.intellij.refactoring.move.moveFilesOrDirectories;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.refactoring.move.MoveCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class MoveFilesOrDirectoriesProcessor {
  private final PsiElement @NotNull [] myElements;
  private final @NotNull PsiDirectory myNewParent;
  private final @Nullable MoveCallback myMoveCallback;
  private final @Nullable Runnable myPrepareSuccessfulCallback;

  /**
   * The project and the three search flags are ignored here, whereas the platform processor
   * searches for references to update when asked.
   */
  public MoveFilesOrDirectoriesProcessor(@NotNull Project project, PsiElement @NotNull [] elements, @NotNull PsiDirectory newParent,
                                         boolean searchForReferences, boolean searchInComments, boolean searchInNonJavaFiles,
                                         @Nullable MoveCallback moveCallback, @Nullable Runnable prepareSuccessfulCallback) {
    myElements = elements;
    myNewParent = newParent;
    myMoveCallback = moveCallback;
    myPrepareSuccessfulCallback = prepareSuccessfulCallback;
  }

  public void run() {
    if (myPrepareSuccessfulCallback != null) myPrepareSuccessfulCallback.run();
    VirtualFile target = myNewParent.getVirtualFile();
    for (PsiElement element : myElements) {
      VirtualFile file = element instanceof PsiFileSystemItem ? ((PsiFileSystemItem)element).getVirtualFile() : null;
      if (file == null) continue;
      try {
        Files.move(Path.of(file.getPath()), Path.of(target.getPath(), file.getName()));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    target.refresh(false, true);
    if (myMoveCallback != null) myMoveCallback.refactoringCompleted();
  }
}
