// Stand-in for the host platform's GraphGenerator: completes an inbound semi-graph with the outgoing edges.
package com.intellij.util.graph;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inverts the inbound graph's incoming edges once, at construction, into per-node outgoing lists,
 * while nodes and incoming edges are read live.
 */
public final class GraphGenerator<Node> implements Graph<Node> {
  private final InboundSemiGraph<Node> myGraph;
  private final Map<Node, List<Node>> myOuts = new LinkedHashMap<>();

  private GraphGenerator(@NotNull InboundSemiGraph<Node> graph) {
    myGraph = graph;
    for (Node node : graph.getNodes()) {
      for (Iterator<Node> it = graph.getIn(node); it.hasNext(); ) {
        myOuts.computeIfAbsent(it.next(), k -> new ArrayList<>()).add(node);
      }
    }
  }

  public static <T> @NotNull Graph<T> generate(@NotNull InboundSemiGraph<T> graph) {
    return new GraphGenerator<>(graph);
  }

  @Override
  public @NotNull Collection<Node> getNodes() {
    return myGraph.getNodes();
  }

  @Override
  public @NotNull Iterator<Node> getIn(Node n) {
    return myGraph.getIn(n);
  }

  @Override
  public @NotNull Iterator<Node> getOut(Node n) {
    return myOuts.getOrDefault(n, Collections.emptyList()).iterator();
  }
}
