// Stand-in for the host platform's JBTreeTraverser: walks a tree given by its roots and a children function.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

public class JBTreeTraverser<T> {
  private final List<T> myRoots;
  private final Function<? super T, ? extends Iterable<? extends T>> myChildren;
  private final Condition<? super T> myExpandFilter;

  public JBTreeTraverser(@NotNull List<T> roots, @NotNull Function<? super T, ? extends Iterable<? extends T>> children) {
    this(roots, children, t -> true);
  }

  private JBTreeTraverser(@NotNull List<T> roots,
                          @NotNull Function<? super T, ? extends Iterable<? extends T>> children,
                          @NotNull Condition<? super T> expandFilter) {
    myRoots = roots;
    myChildren = children;
    myExpandFilter = expandFilter;
  }

  /** Only nodes the condition accepts are visited and expanded. */
  public @NotNull JBTreeTraverser<T> expandAndFilter(@NotNull Condition<? super T> condition) {
    return new JBTreeTraverser<>(myRoots, myChildren, t -> myExpandFilter.value(t) && condition.value(t));
  }

  /** The nodes breadth-first: each level before the next one. */
  public @NotNull Traversal<T> bfsTraversal() {
    List<T> result = new ArrayList<>();
    Deque<T> queue = new ArrayDeque<>();
    for (T root : myRoots) {
      if (myExpandFilter.value(root)) queue.add(root);
    }
    while (!queue.isEmpty()) {
      T node = queue.poll();
      result.add(node);
      for (T child : myChildren.apply(node)) {
        if (myExpandFilter.value(child)) queue.add(child);
      }
    }
    return new Traversal<>(result);
  }

  /** The nodes the condition accepts, breadth-first. */
  public @NotNull Traversal<T> filter(@NotNull Condition<? super T> condition) {
    List<T> result = new ArrayList<>();
    bfsTraversal().processEach(node -> {
      if (condition.value(node)) result.add(node);
      return true;
    });
    return new Traversal<>(result);
  }

  public static final class Traversal<T> {
    private final List<T> myNodes;

    private Traversal(@NotNull List<T> nodes) {
      myNodes = nodes;
    }

    /** Stops at the first node the processor answers false for. */
    public boolean processEach(@NotNull Processor<? super T> processor) {
      for (T node : myNodes) {
        if (!processor.process(node)) return false;
      }
      return true;
    }

    public @NotNull List<T> toList() {
      return new ArrayList<>(myNodes);
    }
  }
}
