// Stand-in for the host platform's PsiReferenceBase: a reference from a range of one element.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  protected final T myElement;
  private final TextRange myRangeInElement;

  public PsiReferenceBase(@NotNull T element, @NotNull TextRange rangeInElement) {
    myElement = element;
    myRangeInElement = rangeInElement;
  }

  @Override
  public @NotNull T getElement() {
    return myElement;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    return myRangeInElement;
  }

  public @NotNull String getValue() {
    String text = myElement.getText();
    return text == null ? "" : text.substring(myRangeInElement.getStartOffset(), myRangeInElement.getEndOffset());
  }

  @Override
  public @NotNull String getCanonicalText() {
    return getValue();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    return element.equals(resolve());
  }

  public Object @NotNull [] getVariants() {
    return new Object[0];
  }

  /** A reference over the whole element; a soft one is not reported when it does not resolve. */
  public PsiReferenceBase(@NotNull T element, boolean soft) {
    this(element, new TextRange(0, element.getTextLength()));
  }
}
