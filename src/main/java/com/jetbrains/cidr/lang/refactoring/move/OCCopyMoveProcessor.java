package com.jetbrains.cidr.lang.refactoring.move;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.jetbrains.cidr.lang.OCBundle;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copies and moves files and directories of Objective-C projects.
 */
public final class OCCopyMoveProcessor {
  private OCCopyMoveProcessor() {
  }

  /**
   * Checks that the element can be copied or moved into the target directory under the given name.
   *
   * @return the error to show, or null when the operation may go on
   */
  @Nullable
  public static @Nls String checkOperationIsValid(@NotNull PsiElement element,
                                                  @Nullable PsiDirectory targetDirectory,
                                                  @NotNull String newName,
                                                  boolean isCopy,
                                                  boolean overwriteAllowed) {
    if (targetDirectory == null || !(element instanceof PsiFileSystemItem)) return null;
    VirtualFile source = ((PsiFileSystemItem)element).getVirtualFile();
    VirtualFile target = targetDirectory.getVirtualFile();
    if (source == null) return null;

    // A directory can go neither into itself nor into one of its own subdirectories.
    if (source.isDirectory() && VfsUtilCore.isAncestor(source, target, false)) {
      return OCBundle.message("copy.move.into.itself", source.getName());
    }
    // Moving a file to where it already is changes nothing.
    if (!isCopy && target.equals(source.getParent()) && newName.equals(source.getName())) return null;

    VirtualFile existing = target.findChild(newName);
    if (existing != null && !overwriteAllowed) {
      return OCBundle.message("copy.move.target.exists", newName, target.getPresentableUrl());
    }
    return null;
  }

  /**
   * The project model's side of copying and moving: its groups (M manipulates the model, R is a
   * reference, G a group, P a project file).
   */
  public interface Helper<M, R, G, P> {
    boolean isGroupElement(PsiElement targetContainer);

    Pair<G, P> takeFromGroupElement(PsiElement element);

    @Nullable
    PsiDirectory targetDirectoryFor(PsiElement element);

    /** The reference of a group element that may go into the target group; null when it may not. */
    @Nullable
    R getSourceRefFromGroupElement(PsiElement element, G targetGroup);

    M getManipulator(P targetProjectFile);

    void completeManipulation(@NotNull M manipulator);

    Collection<R> findReferences(VirtualFile virtualFile, P project);

    boolean areFromSameParent(R reference, R associatedReference);

    @Nullable
    P getProjectFile(Project project, VirtualFile directoryFile);

    @Nullable
    G getTargetGroup(Collection<R> references, R targetRef);

    boolean badTargetGroup(G targetGroup);
  }
}
