package com.jetbrains.cidr.lang.refactoring.move;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.jetbrains.cidr.lang.OCBundle;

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
}
