// Stand-in for the C/C++ language engine's OCElementsRange: a run of sibling syntax tree elements.
package com.jetbrains.cidr.lang.util;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCElementsRange {
  private final PsiElement myFirst;
  private final PsiElement myLast;

  public OCElementsRange(@NotNull PsiElement first, @NotNull PsiElement last) {
    myFirst = first;
    myLast = last;
  }

  public @NotNull PsiElement getFirst() {
    return myFirst;
  }

  public @NotNull PsiElement getLast() {
    return myLast;
  }

  /** The range without the leading and trailing elements of the given types; null when nothing is left. */
  public @Nullable OCElementsRange trim(@NotNull TokenSet types) {
    PsiElement first = myFirst;
    PsiElement last = myLast;
    while (first != null && first != last && types.contains(OCElementUtil.getElementType(first))) first = first.getNextSibling();
    while (last != null && last != first && types.contains(OCElementUtil.getElementType(last))) last = last.getPrevSibling();
    if (first == null || last == null || types.contains(OCElementUtil.getElementType(first))) return null;
    return new OCElementsRange(first, last);
  }

  public @NotNull TextRange getTextRange() {
    return new TextRange(myFirst.getTextRange().getStartOffset(), myLast.getTextRange().getEndOffset());
  }
}
