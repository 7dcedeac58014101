// Stand-in for the Swift language engine's call expression PSI element.
package com.jetbrains.swift.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface SwiftCallExpression extends PsiElement {

  /** The callee. */
  @Nullable SwiftExpression getExpression();

  /** The called expression; the same element as the callee. */
  default @Nullable SwiftExpression getInvokedExpression() {
    return getExpression();
  }

  @Nullable SwiftParenthesizedArgumentList getArgumentList();
  /** The declarations the call may resolve to; empty without the resolve engine. */
  default @org.jetbrains.annotations.NotNull java.util.List<com.jetbrains.swift.codeinsight.resolve.SwiftSymbolResult<?>> doMultiResolve(boolean incompleteCode) {
    return java.util.Collections.emptyList();
  }
}
