// Stand-in for the host platform's LeafPsiElement: a token of a syntax tree that is also a PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public abstract class LeafPsiElement extends LeafElement implements PsiElement {
  protected LeafPsiElement(@NotNull IElementType type, @NotNull CharSequence text) {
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
}
