// Stand-in for the host platform's PsiDirectory: the parsed view of a directory.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Here a directory always reports itself as one and has no presentation; every other member is
 * left to implementations.
 */
public interface PsiDirectory extends PsiFileSystemItem {
  PsiDirectory[] EMPTY_ARRAY = new PsiDirectory[0];

  @Override
  @NotNull VirtualFile getVirtualFile();

  @Override
  @NotNull String getName();

  @Override
  @NotNull Project getProject();

  @Override
  @Nullable PsiDirectory getParent();

  @Nullable PsiFile findFile(@NotNull String name);

  @Nullable PsiDirectory findSubdirectory(@NotNull String name);

  @NotNull PsiFile createFile(@NotNull String name) throws IncorrectOperationException;

  @NotNull PsiDirectory createSubdirectory(@NotNull String name) throws IncorrectOperationException;

  void checkCreateSubdirectory(@NotNull String name) throws IncorrectOperationException;

  void checkSetName(String name) throws IncorrectOperationException;

  @Override
  default boolean isDirectory() {
    return true;
  }

  default @org.jetbrains.annotations.Nullable com.intellij.navigation.ItemPresentation getPresentation() {
    return null;
  }
}
