// Stand-in for the host platform's CompositePsiElement: a composite syntax tree node that is its own PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite node serving as its own PSI element, with tree neighbours that are not PSI read as
 * null.
 */
public class CompositePsiElement extends CompositeElement implements PsiElement {
  protected CompositePsiElement(@NotNull IElementType type) {
    super(type);
  }

  private static PsiElement psi(TreeElement node) {
    return node instanceof PsiElement ? (PsiElement)node : null;
  }

  @Override
  public @NotNull Project getProject() {
    PsiElement parent = getParent();
    if (parent == null) throw new IllegalStateException("Element is not in a file: " + this);
    return parent.getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    PsiElement parent = getParent();
    return parent == null ? null : parent instanceof PsiFile ? (PsiFile)parent : parent.getContainingFile();
  }

  @Override
  public PsiElement getParent() {
    return psi(getTreeParent());
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    List<PsiElement> result = new ArrayList<>();
    for (TreeElement child : getChildNodes()) {
      if (child instanceof PsiElement) result.add((PsiElement)child);
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement getFirstChild() {
    return psi(getFirstChildNode());
  }

  @Override
  public PsiElement getLastChild() {
    return psi(getLastChildNode());
  }

  @Override
  public PsiElement getNextSibling() {
    return psi(getTreeNext());
  }

  @Override
  public PsiElement getPrevSibling() {
    return psi(getTreePrev());
  }

  @Override
  public int getTextOffset() {
    return getStartOffset();
  }

  @Override
  public boolean isValid() {
    // Always true here, unlike the platform, where a removed element turns invalid.
    return true;
  }

  @Override
  public ASTNode getNode() {
    return this;
  }

  @Override
  public com.intellij.openapi.util.TextRange getTextRange() {
    return PsiElement.super.getTextRange();
  }

  @Override
  public boolean textContains(char c) {
    String text = getText();
    return text != null && text.indexOf(c) >= 0;
  }

  /** The node is its own PSI element. */
  @Override
  public PsiElement getPsi() {
    return this;
  }
}
