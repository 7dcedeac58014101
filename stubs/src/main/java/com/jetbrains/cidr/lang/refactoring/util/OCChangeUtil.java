// Stand-in for the C/C++ language engine's OCChangeUtil: edits of the syntax tree that keep macro expansions intact; the engine's tree is not here, so the element is replaced as it is.
package com.jetbrains.cidr.lang.refactoring.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class OCChangeUtil {
  private OCChangeUtil() {
  }

  public static @NotNull PsiElement replaceHandlingMacros(@NotNull PsiElement element, @NotNull PsiElement replacement) {
    return element.replace(replacement);
  }

  /** Reformats the range of the file through the code style manager (the engine skips injected fragments; none are built here). */
  public static void reformatTextIfNotInjected(@NotNull com.intellij.psi.PsiFile file, int startOffset, int endOffset) {
    com.intellij.psi.codeStyle.CodeStyleManager.getInstance(file.getProject()).reformatText(file, startOffset, endOffset);
  }

  /** A copy of the element with its macro calls; the engine's tree is not here, so a plain copy. */
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> @NotNull T copyHandlingMacros(@NotNull T element) {
    return (T)element.copy();
  }

  /** Adds the element after the anchor in the anchor's block and returns the anchor. */
  public static @NotNull PsiElement addAfterWithinBlockStatement(@NotNull PsiElement element, @NotNull PsiElement anchor) {
    anchor.getParent().addRangeAfter(element, element, anchor);
    return anchor;
  }

  /** Applies formatting the engine has postponed in the file; nothing is postponed here. */
  public static void processPostponedFormatIfNeed(@NotNull com.intellij.psi.PsiFile file) {
  }

  public static void delete(@NotNull PsiElement element) {
    element.delete();
  }

  /** Adds the element to the parent after the anchor, as it is (no macro calls to keep without the engine's tree). */
  public static @NotNull PsiElement addAfter(@NotNull PsiElement parent, @NotNull PsiElement element, @NotNull PsiElement anchor) {
    return parent.addRangeAfter(element, element, anchor);
  }
}
