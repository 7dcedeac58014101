// Stand-in for the host platform's ASTNode: a node of the syntax tree with its element type.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface ASTNode {
  @NotNull IElementType getElementType();

  default void addChild(@NotNull ASTNode child, @org.jetbrains.annotations.Nullable ASTNode anchorBefore) {
    // Throws in this stub unless a node overrides it; the platform's nodes insert the child before
    // the anchor, or last when the anchor is null.
    throw new UnsupportedOperationException("No syntax tree to add " + child + " to");
  }

  default @org.jetbrains.annotations.Nullable ASTNode getFirstChildNode() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable ASTNode findChildByType(@NotNull IElementType type) {
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) return child;
    }
    return null;
  }

  default @org.jetbrains.annotations.Nullable ASTNode getTreeNext() {
    return null;
  }

  default @NotNull com.intellij.openapi.util.TextRange getTextRange() {
    // An empty range at offset 0 unless overridden, so getStartOffset and getTextLength give 0
    // too; platform nodes give the range of their own text.
    return new com.intellij.openapi.util.TextRange(0, 0);
  }

  default ASTNode getLastChildNode() {
    ASTNode last = null;
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) last = child;
    return last;
  }

  /** The child nodes, of the given types if a set is given. */
  default ASTNode @NotNull [] getChildren(@org.jetbrains.annotations.Nullable com.intellij.psi.tree.TokenSet filter) {
    java.util.List<ASTNode> result = new java.util.ArrayList<>();
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (filter == null || filter.contains(child.getElementType())) result.add(child);
    }
    return result.toArray(new ASTNode[0]);
  }
  default int getStartOffset() {
    return getTextRange().getStartOffset();
  }
  default int getTextLength() {
    return getTextRange().getLength();
  }
  default com.intellij.psi.PsiElement getPsi() {
    return null;
  }
  default @org.jetbrains.annotations.Nullable ASTNode getTreePrev() {
    return null;
  }
  /** The node's text; a node not backed by a document has none. */
  default String getText() {
    return "";
  }
  default boolean textContains(char c) {
    return getText().indexOf(c) >= 0;
  }
  /** The node's text as characters. */
  default @NotNull CharSequence getChars() {
    return getText();
  }

  default void removeRange(@NotNull ASTNode firstNodeToRemove, ASTNode firstNodeToKeep) {
    throw new UnsupportedOperationException("No syntax tree to remove " + firstNodeToRemove + " from");
  }
}
