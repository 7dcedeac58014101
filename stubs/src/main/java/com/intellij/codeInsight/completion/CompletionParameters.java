// Stand-in for the host platform's CompletionParameters: where code completion was invoked.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class CompletionParameters {
  private final PsiElement myPosition;
  private final PsiElement myOriginalPosition;

  public CompletionParameters() {
    this(null, null);
  }

  public CompletionParameters(@Nullable PsiElement position, @Nullable PsiElement originalPosition) {
    myPosition = position;
    myOriginalPosition = originalPosition;
  }

  /** The element at the caret in the copy of the file completion works on. */
  public PsiElement getPosition() {
    return myPosition;
  }

  /** The element at the caret in the file itself. */
  public @Nullable PsiElement getOriginalPosition() {
    return myOriginalPosition;
  }
}
