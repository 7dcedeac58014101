// Stand-in for the host platform's SyntaxTraverser: walks a PSI tree.
package com.intellij.psi;

import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class SyntaxTraverser<T> {
  public static @NotNull SyntaxTraverser<PsiElement> psiTraverser() {
    return new SyntaxTraverser<>();
  }

  /** The direct children of [node]; none for null. */
  public @NotNull JBIterable<PsiElement> children(@Nullable PsiElement node) {
    return JBIterable.from(node == null ? List.of() : List.of(node.getChildren()));
  }
}
