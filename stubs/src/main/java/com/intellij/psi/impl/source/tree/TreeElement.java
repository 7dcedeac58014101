// Stand-in for the host platform's TreeElement: a node of the syntax tree with its type, parent and siblings.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public abstract class TreeElement extends UserDataHolderBase implements ASTNode {
  private final IElementType myType;
  CompositeElement myParent;

  protected TreeElement(@NotNull IElementType type) {
    myType = type;
  }

  @Override
  public @NotNull IElementType getElementType() {
    return myType;
  }

  public CompositeElement getTreeParent() {
    return myParent;
  }

  public TreeElement getTreeNext() {
    if (myParent == null) return null;
    int i = myParent.myChildren.indexOf(this);
    return i + 1 < myParent.myChildren.size() ? myParent.myChildren.get(i + 1) : null;
  }

  public TreeElement getTreePrev() {
    if (myParent == null) return null;
    int i = myParent.myChildren.indexOf(this);
    return i > 0 ? myParent.myChildren.get(i - 1) : null;
  }

  public int getStartOffset() {
    if (myParent == null) return 0;
    int offset = myParent.getStartOffset();
    for (TreeElement child : myParent.myChildren) {
      if (child == this) break;
      offset += child.getTextLength();
    }
    return offset;
  }

  public abstract @NotNull String getText();

  public int getTextLength() {
    return getText().length();
  }

  private com.intellij.psi.PsiElement myPsi;

  /** The node's PSI element: the file for a file's root (set by the file), else made once by the parser definition of the file's language for a composite node. */
  @Override
  public com.intellij.psi.PsiElement getPsi() {
    if (myPsi == null && myParent != null && this instanceof CompositeElement) {
      TreeElement root = this;
      while (root.myParent != null) root = root.myParent;
      com.intellij.lang.ParserDefinition definition =
        root.myPsi == null ? null : com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(root.myPsi.getLanguage());
      if (definition != null) myPsi = definition.createElement(this);
    }
    return myPsi;
  }

  public void setPsi(@NotNull com.intellij.psi.PsiElement psi) {
    myPsi = psi;
  }

  @Override
  public @NotNull com.intellij.openapi.util.TextRange getTextRange() {
    return new com.intellij.openapi.util.TextRange(getStartOffset(), getStartOffset() + getTextLength());
  }

  /** The PSI manager of the tree's root element; null for a tree with no PSI. */
  public com.intellij.psi.PsiManager getManager() {
    TreeElement root = this;
    while (root.myParent != null) root = root.myParent;
    com.intellij.psi.PsiElement psi = root.getPsi();
    return psi == null ? null : psi.getManager();
  }
}
