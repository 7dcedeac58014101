// Stand-in for the host platform's LeafPsiElement: a token of a syntax tree that is also a PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * A token node serving as its own PSI element, with parent and siblings taken from the tree.
 */
public class LeafPsiElement extends LeafElement implements PsiElement {
  public LeafPsiElement(@NotNull IElementType type, @NotNull CharSequence text) {
    super(type, text);
  }

  @Override
  public @NotNull com.intellij.openapi.util.TextRange getTextRange() {
    return new com.intellij.openapi.util.TextRange(getStartOffset(), getStartOffset() + getTextLength());
  }

  @Override
  public boolean textContains(char c) {
    return getText().indexOf(c) >= 0;
  }

  /** The token is its own PSI element. */
  @Override
  public PsiElement getPsi() {
    return this;
  }

  @Override
  public PsiElement getParent() {
    return getTreeParent() == null ? null : getTreeParent().getPsi();
  }

  @Override
  public PsiFile getContainingFile() {
    PsiElement parent = getParent();
    return parent == null ? null : parent.getContainingFile();
  }

  @Override
  public @NotNull Project getProject() {
    PsiFile file = getContainingFile();
    if (file == null) throw new IllegalStateException("Token is not in a file: " + this);
    return file.getProject();
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public PsiElement getFirstChild() {
    return null;
  }

  @Override
  public PsiElement getLastChild() {
    return null;
  }

  @Override
  public PsiElement getNextSibling() {
    return getTreeNext() == null ? null : getTreeNext().getPsi();
  }

  @Override
  public PsiElement getPrevSibling() {
    return getTreePrev() == null ? null : getTreePrev().getPsi();
  }

  @Override
  public int getTextOffset() {
    return getStartOffset();
  }

  @Override
  public boolean isValid() {
    // Always true here, unlike the platform, where a removed token turns invalid.
    return true;
  }

  @Override
  public com.intellij.lang.ASTNode getNode() {
    return this;
  }

  @Override
  public String toString() {
    return "PsiElement(" + getElementType() + ")";
  }
}
