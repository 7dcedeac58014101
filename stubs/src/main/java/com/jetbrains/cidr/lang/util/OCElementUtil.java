// Stand-in for the C/C++ language engine's OCElementUtil: macro ranges are not tracked here.
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.parser.OCMacroRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCElementUtil {
  public static @Nullable OCMacroRange getRangeInMacroCall(@NotNull PsiElement element) {
    return null;
  }

  /** The element type of the element's tree node; null when it has none. */
  public static @Nullable com.intellij.psi.tree.IElementType getElementType(@Nullable PsiElement element) {
    com.intellij.lang.ASTNode node = element != null ? element.getNode() : null;
    return node != null ? node.getElementType() : null;
  }

  /** Whether the element comes from a macro expansion; macro ranges are not tracked here. */
  public static boolean isPartOfMacroSubstitution(@NotNull PsiElement element) {
    return getRangeInMacroCall(element) != null;
  }

  /** The element's class and text, for messages. */
  public static @NotNull String getElementDebugName(@Nullable PsiElement element) {
    return element == null ? "null" : element.getClass().getSimpleName() + "(" + element.getText() + ")";
  }

  /** The nearest parent of the class that starts where the element starts (the element is at its left edge). */
  public static <T extends PsiElement> @Nullable T getAdjacentParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    for (PsiElement e = element; e != null; e = e.getParent()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
      PsiElement parent = e.getParent();
      if (parent == null || parent.getTextRange().getStartOffset() != e.getTextRange().getStartOffset()) return null;
    }
    return null;
  }

  /** The element's range with the macro calls it comes from; macro ranges are not tracked here, so its own range. */
  public static @NotNull com.intellij.openapi.util.TextRange getRangeWithMacros(@NotNull PsiElement element) {
    return element.getTextRange();
  }

  /** The element's next sibling, else the next sibling of the nearest parent that has one. */
  public static @Nullable PsiElement getNextSiblingOrParentSibling(@NotNull PsiElement element) {
    for (PsiElement e = element; e != null && !(e instanceof com.intellij.psi.PsiFile); e = e.getParent()) {
      PsiElement next = e.getNextSibling();
      if (next != null) return next;
    }
    return null;
  }
}
