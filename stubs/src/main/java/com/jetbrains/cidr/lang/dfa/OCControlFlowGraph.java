// Stand-in for the data-flow engine's OCControlFlowGraph: the nodes of a scope's control flow.
package com.jetbrains.cidr.lang.dfa;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class OCControlFlowGraph {
  private final List<OCNode> myNodes = new ArrayList<>();

  public @NotNull List<OCNode> getNodes() {
    return myNodes;
  }
}
