// Stand-in for the host platform's SyntaxTraverser: walks a syntax tree from a root.
package com.intellij.psi;

import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class SyntaxTraverser<T> {
  private final @Nullable PsiElement myRoot;

  private SyntaxTraverser(@Nullable PsiElement root) {
    myRoot = root;
  }

  public static @NotNull SyntaxTraverser<PsiElement> psiTraverser(@Nullable PsiElement root) {
    return new SyntaxTraverser<>(root);
  }

  /** The root and every element below it, each parent before its children. */
  @SuppressWarnings("unchecked")
  public @NotNull JBIterable<T> traverse() {
    List<PsiElement> result = new ArrayList<>();
    if (myRoot != null) collect(myRoot, result);
    return JBIterable.from((List<T>)result);
  }

  private static void collect(@NotNull PsiElement element, @NotNull List<PsiElement> result) {
    result.add(element);
    for (PsiElement child : element.getChildren()) collect(child, result);
  }
}
