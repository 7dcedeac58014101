// Stand-in for the C/C++ language engine's OCElementBase: the PSI element over one node of the C-family syntax tree, its children and siblings read from the tree.
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCElementBase extends ASTWrapperPsiElement implements OCElement {
  public OCElementBase(@NotNull ASTNode node) {
    super(node);
  }

  private static @Nullable PsiElement psi(@Nullable ASTNode node) {
    return node == null ? null : node.getPsi();
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    return psi(getNode().getFirstChildNode());
  }

  @Override
  public @Nullable PsiElement getLastChild() {
    return psi(getNode().getLastChildNode());
  }

  @Override
  public @Nullable PsiElement getNextSibling() {
    return psi(getNode().getTreeNext());
  }

  protected @Nullable PsiElement findChildByType(@NotNull IElementType type) {
    return psi(getNode().findChildByType(type));
  }

  @Override
  public long getComplexOffset() {
    return getTextOffset();
  }

  public void accept(@NotNull OCVisitor visitor) {
    visitor.visitOCElement(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof OCVisitor) {
      accept((OCVisitor)visitor);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
