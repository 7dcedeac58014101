// Stand-in for the host platform's ASTWrapperPsiElement: a plain PSI element over one syntax tree node.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ASTWrapperPsiElement extends PsiElementBase {
  private final ASTNode myNode;

  public ASTWrapperPsiElement(@NotNull ASTNode node) {
    myNode = node;
  }

  @Override
  public @NotNull ASTNode getNode() {
    return myNode;
  }

  private static PsiElement psi(ASTNode node) {
    return node == null ? null : node.getPsi();
  }

  /** The element of the parent node: another element, or the file at the top of the tree. */
  @Override
  public PsiElement getParent() {
    return myNode instanceof TreeElement tree ? psi(tree.getTreeParent()) : null;
  }

  /** The elements of the composite child nodes (tokens are reached through the first child and the siblings). */
  @Override
  public PsiElement @NotNull [] getChildren() {
    List<PsiElement> children = new ArrayList<>();
    for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child instanceof CompositeElement && psi(child) != null) children.add(psi(child));
    }
    return children.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement getFirstChild() {
    return psi(myNode.getFirstChildNode());
  }

  @Override
  public PsiElement getLastChild() {
    return psi(myNode.getLastChildNode());
  }

  @Override
  public PsiElement getNextSibling() {
    return psi(myNode.getTreeNext());
  }

  @Override
  public PsiElement getPrevSibling() {
    return psi(myNode.getTreePrev());
  }

  @Override
  public String getText() {
    return myNode.getText();
  }

  @Override
  public int getTextOffset() {
    return myNode.getStartOffset();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myNode.getElementType() + ")";
  }
}
