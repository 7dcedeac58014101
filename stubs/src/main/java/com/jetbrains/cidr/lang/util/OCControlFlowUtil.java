// Stand-in for the data-flow engine's OCControlFlowUtil: builds and walks control-flow graphs; the engine's graph builder is not here, so a graph has no nodes.
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.dfa.OCControlFlowGraph;
import com.jetbrains.cidr.lang.dfa.OCNode;
import com.jetbrains.cidr.lang.psi.OCCallable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public final class OCControlFlowUtil {
  private OCControlFlowUtil() {
  }

  public static @NotNull OCControlFlowGraph buildControlFlowGraph(@NotNull PsiElement scope) {
    return new OCControlFlowGraph();
  }

  public static @NotNull OCControlFlowGraph buildControlFlowGraph(@NotNull PsiElement scope, @NotNull OCCallable callable) {
    return buildControlFlowGraph(scope);
  }

  public static @Nullable OCNode findNodeForElement(@NotNull OCControlFlowGraph graph, @NotNull PsiElement element) {
    for (OCNode node : graph.getNodes()) {
      if (node.getElement() == element) return node;
    }
    return null;
  }

  /** The node itself, or the first node after it through nodes that stand for no element. */
  public static @NotNull OCNode getSignificantNode(@NotNull OCNode node) {
    OCNode current = node;
    while (current.getElement() == null && current.getJumpTargets().size() == 1) {
      current = current.getJumpTargets().get(0);
    }
    return current;
  }

  public static @Nullable PsiElement getFirstPsiElement(@NotNull OCNode node) {
    return getSignificantNode(node).getElement();
  }

  /** Whether a path leads from the start node to the target; the start counts only when includeStart is set. */
  public static boolean isNodeReachableFrom(@NotNull OCNode start, @NotNull OCNode target, boolean includeStart) {
    Set<OCNode> visited = new HashSet<>();
    Deque<OCNode> queue = new ArrayDeque<>(start.getJumpTargets());
    if (includeStart) queue.add(start);
    while (!queue.isEmpty()) {
      OCNode node = queue.poll();
      if (node == target) return true;
      if (visited.add(node)) queue.addAll(node.getJumpTargets());
    }
    return false;
  }

  /** Whether no path from the graph's first node reaches the element's node. */
  public static boolean isUnreachable(@NotNull OCControlFlowGraph graph, @NotNull PsiElement element) {
    OCNode node = findNodeForElement(graph, element);
    return node != null && !isNodeReachableFrom(graph.getNodes().get(0), node, true);
  }
}
