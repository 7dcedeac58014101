// Stand-in for the host platform's SyntheticFileSystemItem: a file-system PSI item not backed by a real file or directory.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SyntheticFileSystemItem extends PsiElementBase implements PsiFileSystemItem {
  protected final Project myProject;

  public SyntheticFileSystemItem(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public PsiFile getContainingFile() {
    return null;
  }

  @Override
  public abstract @Nullable PsiFileSystemItem getParent();

  public void checkSetName(String name) throws IncorrectOperationException {
  }

  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    throw new IncorrectOperationException("Cannot rename " + this);
  }

  /** A synthetic item is no directory unless a subclass says so. */
  @Override
  public boolean isDirectory() {
    return false;
  }
}
