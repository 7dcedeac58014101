// Stand-in for the host platform's RML data-flow engine: a directed graph (e.g. the call graph of the analysed functions).
package com.intellij.rml.dfa.utils.graph

class Graph<T>(private val edges: Map<T, Set<T>>) {
  fun nodes(): Set<T> = edges.keys + edges.values.flatten()

  fun successors(node: T): Set<T> = edges[node].orEmpty()
}
