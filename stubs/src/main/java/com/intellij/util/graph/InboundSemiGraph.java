// Stand-in for the host platform's InboundSemiGraph: a graph given by its nodes and each node's incoming edges.
package com.intellij.util.graph;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Iterator;

public interface InboundSemiGraph<Node> {
  @NotNull Collection<Node> getNodes();

  @NotNull Iterator<Node> getIn(Node n);
}
