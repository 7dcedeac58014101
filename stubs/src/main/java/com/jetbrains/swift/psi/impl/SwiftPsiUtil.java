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
}
