// Stand-in for the host platform's PsiElementBase: a syntax tree node with no tree around it until one is built.
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PsiElementBase extends UserDataHolderBase implements PsiElement {
  @Override
  public @NotNull Project getProject() {
    PsiFile file = getContainingFile();
    if (file == null || file == this) throw new IllegalStateException("No project for " + this);
    return file.getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    PsiElement parent = getParent();
    // With no parent this gives null, where the platform's PsiElementBase throws
    // PsiInvalidElementAccessException.
    return parent == null ? null : parent.getContainingFile();
  }

  @Override
  public @Nullable PsiElement getParent() {
    return null;
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    PsiElement[] children = getChildren();
    return children.length == 0 ? null : children[0];
  }

  @Override
  public @Nullable PsiElement getLastChild() {
    PsiElement[] children = getChildren();
    return children.length == 0 ? null : children[children.length - 1];
  }

  @Override
  public @Nullable PsiElement getNextSibling() {
    // Always null here, while the platform's class looks the sibling up among the parent's
    // children.
    return null;
  }

  @Override
  public @Nullable PsiElement getPrevSibling() {
    return null;
  }

  @Override
  public int getTextOffset() {
    return 0;
  }

  @Override
  public int getTextLength() {
    String text = getText();
    return text == null ? 0 : text.length();
  }

  @Override
  public @Nullable String getText() {
    return null;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public @Nullable ASTNode getNode() {
    return null;
  }

  /** No icon unless a subclass gives one. */
  public @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon(int flags) {
    return null;
  }
}
