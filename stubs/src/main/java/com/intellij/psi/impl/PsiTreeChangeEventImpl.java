// Stand-in for the host platform's PsiTreeChangeEventImpl: a change of a syntax tree, as the PSI manager reports it.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiTreeChangeEvent;
import org.jetbrains.annotations.Nullable;

public class PsiTreeChangeEventImpl implements PsiTreeChangeEvent {
  private final PsiFile myFile;
  private final PsiElement myParent;
  private final PsiElement myChild;

  public PsiTreeChangeEventImpl(@Nullable PsiFile file, @Nullable PsiElement parent, @Nullable PsiElement child) {
    myFile = file;
    myParent = parent;
    myChild = child;
  }

  @Override
  public @Nullable PsiFile getFile() { return myFile; }

  @Override
  public @Nullable PsiElement getParent() { return myParent; }

  @Override
  public @Nullable PsiElement getChild() { return myChild; }
}
