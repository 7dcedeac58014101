// Stand-in for the data-flow engine's context-sensitive preprocessor of C/C++ DFA tuples (per-function contexts, call graph).
package com.jetbrains.cidr.lang.dfa

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.attributes.DfaTuple
import com.intellij.rml.dfa.utils.Cancellation
import com.intellij.rml.dfa.utils.graph.Graph

/** Prepares one function's tuples for analysis; here they are handed on as they are. */
class OCContextSensitiveBuilder(val function: Attribute, private val tuples: List<DfaTuple>, private val cancellation: Cancellation) {
  fun getTuples(pathSensitive: Boolean): List<DfaTuple>? {
    cancellation.checkCancelled()
    return tuples
  }

  companion object {
    /** The tuples that belong to no function. */
    fun getGlobalTuples(tuples: Collection<DfaTuple>): List<DfaTuple> = tuples.filter { it.function == null }

    /** The engine's own facts about the language; none here. */
    fun getPredefinedTuples(): List<DfaTuple> = emptyList()

    /** The call graph the file-level CallGraph(caller, callee) tuples describe. */
    fun buildCallGraph(tuples: Collection<DfaTuple>): Graph<Attribute> {
      val edges = LinkedHashMap<Attribute, MutableSet<Attribute>>()
      for (tuple in tuples) {
        if (tuple.relation == "CallGraph" && tuple.attributes.size == 2) {
          edges.getOrPut(tuple.attributes[0]) { LinkedHashSet() }.add(tuple.attributes[1])
        }
      }
      return Graph(edges)
    }
  }
}
