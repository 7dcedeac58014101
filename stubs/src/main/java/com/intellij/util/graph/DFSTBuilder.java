// Stand-in for the host platform's DFSTBuilder: orders a graph's nodes so that each node comes after the nodes of its incoming edges (cycles are broken where first met).
package com.intellij.util.graph;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DFSTBuilder<Node> {
  private final Graph<Node> myGraph;
  private List<Node> mySorted;

  public DFSTBuilder(@NotNull Graph<Node> graph) {
    myGraph = graph;
  }

  public synchronized @NotNull List<Node> getSortedNodes() {
    if (mySorted == null) {
      List<Node> sorted = new ArrayList<>();
      Set<Node> visited = new HashSet<>();
      for (Node node : myGraph.getNodes()) {
        visit(node, visited, sorted);
      }
      mySorted = sorted;
    }
    return mySorted;
  }

  private void visit(Node node, Set<Node> visited, List<Node> sorted) {
    if (!visited.add(node)) return;
    for (Iterator<Node> it = myGraph.getIn(node); it.hasNext(); ) {
      visit(it.next(), visited, sorted);
    }
    sorted.add(node);
  }
}
