// Stand-in for the host platform's SyntaxTraverser: walks a PSI tree in pre-order, with filters, or lists a node's children; no root walks nothing.
package com.intellij.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

public final class SyntaxTraverser<T> {
  private final @Nullable PsiElement myRoot;
  private final Predicate<Object> myFilter;

  private SyntaxTraverser() {
    this(null, o -> true);
  }

  private SyntaxTraverser(@Nullable PsiElement root, @NotNull Predicate<Object> filter) {
    myRoot = root;
    myFilter = filter;
  }

  public static @NotNull SyntaxTraverser<PsiElement> psiTraverser(@Nullable PsiElement root) {
    return new SyntaxTraverser<>(root, o -> true);
  }

  public static @NotNull SyntaxTraverser<PsiElement> psiTraverser() {
    return new SyntaxTraverser<>();
  }

  /** The direct children of [node]; none for null. */
  public @NotNull JBIterable<PsiElement> children(@Nullable PsiElement node) {
    return JBIterable.from(node == null ? List.of() : List.of(node.getChildren()));
  }

  public <C> @NotNull SyntaxTraverser<C> filter(@NotNull Class<C> aClass) {
    return new SyntaxTraverser<>(myRoot, myFilter.and(aClass::isInstance));
  }

  @SuppressWarnings("unchecked")
  public @NotNull SyntaxTraverser<T> filter(@NotNull Condition<? super T> condition) {
    return new SyntaxTraverser<>(myRoot, myFilter.and(o -> condition.value((T)o)));
  }

  /** The elements that pass the filters, root first, each node before its children. */
  @SuppressWarnings("unchecked")
  public @NotNull List<T> toList() {
    List<T> result = new ArrayList<>();
    Deque<PsiElement> stack = new ArrayDeque<>();
    if (myRoot != null) stack.push(myRoot);
    while (!stack.isEmpty()) {
      PsiElement element = stack.pop();
      if (myFilter.test(element)) result.add((T)element);
      PsiElement[] children = element.getChildren();
      for (int i = children.length - 1; i >= 0; i--) stack.push(children[i]);
    }
    return result;
  }

  /** The root and every element below it that pass the filters, each parent before its children. */
  public @NotNull JBIterable<T> traverse() {
    return JBIterable.from(toList());
  }

  public @Nullable T first() {
    List<T> list = toList();
    return list.isEmpty() ? null : list.get(0);
  }
}
