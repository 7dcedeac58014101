// Stand-in for the host platform's PsiElement: a node of a source file's syntax tree.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text, range and reference helpers are computed from the abstract getters, while each edit (add,
 * copy, delete, replace, range edits) throws because there is no tree to change.
 */
public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  @NotNull Project getProject();

  PsiFile getContainingFile();

  PsiElement getParent();

  PsiElement @NotNull [] getChildren();

  @Nullable PsiElement getFirstChild();

  PsiElement getLastChild();

  @Nullable PsiElement getNextSibling();

  @Nullable PsiElement getPrevSibling();

  int getTextOffset();

  int getTextLength();

  String getText();

  boolean isValid();

  ASTNode getNode();

  default PsiReference @NotNull [] getReferences() {
    return PsiReference.EMPTY_ARRAY;
  }

  default @Nullable PsiReference findReferenceAt(int offset) {
    return null;
  }

  default @NotNull PsiElement add(@NotNull PsiElement element) {
    throw new UnsupportedOperationException("No syntax tree to add " + element + " to");
  }

  default @NotNull PsiElement copy() {
    throw new UnsupportedOperationException("No syntax tree to copy " + this + " from");
  }
  default PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  default com.intellij.openapi.util.TextRange getTextRange() {
    return new com.intellij.openapi.util.TextRange(getTextOffset(), getTextOffset() + getTextLength());
  }

  default @Nullable PsiReference getReference() {
    PsiReference[] references = getReferences();
    return references.length == 0 ? null : references[0];
  }

  default boolean textContains(char c) {
    String text = getText();
    return text != null && text.indexOf(c) >= 0;
  }

  /** The element this one lies in when it stands in another file; null here, where nothing is injected. */
  default @Nullable PsiElement getContext() {
    // The platform's element bases give the parent here instead.
    return null;
  }

  default void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  default void delete() throws com.intellij.util.IncorrectOperationException {
    throw new com.intellij.util.IncorrectOperationException("No syntax tree to delete " + this + " from");
  }

  default @NotNull com.intellij.lang.Language getLanguage() {
    // Gives Language.ANY unless an element overrides it, whereas elements built on the platform's
    // bases report their tree's language.
    return com.intellij.lang.Language.ANY;
  }

  default void acceptChildren(@NotNull PsiElementVisitor visitor) {
    for (PsiElement child : getChildren()) {
      child.accept(visitor);
    }
  }

  default @NotNull PsiElement replace(@NotNull PsiElement newElement) throws com.intellij.util.IncorrectOperationException {
    throw new com.intellij.util.IncorrectOperationException("No syntax tree to replace " + this + " in");
  }

  /** The element to go to when navigating to this one. */
  default PsiElement getNavigationElement() {
    return this;
  }

  default boolean textMatches(@NotNull CharSequence text) {
    String own = getText();
    return own != null && own.contentEquals(text);
  }

  default int getStartOffsetInParent() {
    PsiElement parent = getParent();
    return parent == null ? 0 : getTextRange().getStartOffset() - parent.getTextRange().getStartOffset();
  }

  default PsiElement addRangeAfter(@NotNull PsiElement first, @NotNull PsiElement last, PsiElement anchor) throws com.intellij.util.IncorrectOperationException {
    throw new com.intellij.util.IncorrectOperationException("No syntax tree to add " + first + " to");
  }

  default void deleteChildRange(PsiElement first, PsiElement last) throws com.intellij.util.IncorrectOperationException {
    throw new com.intellij.util.IncorrectOperationException("No syntax tree to delete " + first + " from");
  }
}
