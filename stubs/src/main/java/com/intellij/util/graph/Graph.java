// Stand-in for the host platform's Graph: a graph with incoming and outgoing edges of each node.
package com.intellij.util.graph;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;

public interface Graph<Node> extends InboundSemiGraph<Node> {
  @NotNull Iterator<Node> getOut(Node n);
}
