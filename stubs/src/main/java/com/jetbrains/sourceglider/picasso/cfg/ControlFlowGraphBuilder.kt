// Stand-in for the sourceglider engine's ControlFlowGraphBuilder: draws the tuples of each relation as
// edges between their consecutive attributes.
package com.jetbrains.sourceglider.picasso.cfg

import com.jetbrains.sourceglider.contextSensitive.DFATuple

class ControlFlowGraphBuilder(private val relations: Map<String, List<DFATuple>>) {
  private var labelled = false

  /** Writes each edge's relation name on it. */
  fun addBasicInfo(): ControlFlowGraphBuilder {
    labelled = true
    return this
  }

  fun build(): ControlFlowGraph {
    val edges = relations.values.flatten().flatMap { tuple ->
      tuple.attributes.zipWithNext { from, to -> ControlFlowGraph.Edge(from, to, if (labelled) tuple.relation else null) }
    }
    return ControlFlowGraph(edges)
  }
}

class ControlFlowGraph(val edges: List<Edge>) {
  class Edge(val from: String, val to: String, val label: String?)

  /** The graph in the DOT language. */
  fun toDot(): String = buildString {
    append("digraph cfg {\n")
    for (edge in edges) {
      append("  ").append(quote(edge.from)).append(" -> ").append(quote(edge.to))
      edge.label?.let { append(" [label=").append(quote(it)).append("]") }
      append(";\n")
    }
    append("}\n")
  }

  private fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
