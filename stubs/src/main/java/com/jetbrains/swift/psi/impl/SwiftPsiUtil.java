// Stand-in for the Swift language engine's SwiftPsiUtil: helpers over the Swift PSI tree.
package com.jetbrains.swift.psi.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.swift.psi.SwiftFile;
import org.jetbrains.annotations.NotNull;

public final class SwiftPsiUtil {
  private SwiftPsiUtil() {
  }

  /** Whether the element stands directly in its file. */
  public static boolean isTopLevel(@NotNull PsiElement element) {
    return element.getParent() instanceof SwiftFile;
  }

  /** Whether the element is the identifier that completion puts at the caret. */
  public static boolean isCompletionPlaceholder(@NotNull PsiElement element) {
    String text = element.getText();
    return text != null && text.contains(com.intellij.codeInsight.completion.CompletionUtil.DUMMY_IDENTIFIER_TRIMMED);
  }
}
