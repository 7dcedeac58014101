package com.jetbrains.cidr.lang.dfa.devtools

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.attributes.DfaTuple

/**
 * Data for the control-flow picture of a C/C++ function.
 */
object CppDFACfgPictureGenerator {
  private const val STATEMENT_RANGE = "StatementRange"

  /**
   * The operations each CFG node covers, from the StatementRange tuples (node, operation); null when
   * the relations hold none. Nodes whose number is not an integer are skipped.
   */
  @JvmStatic
  fun computeStatementRange(relations: Map<String, List<DfaTuple>>, project: Project): Map<Int, List<String>>? {
    val tuples = relations[STATEMENT_RANGE] ?: return null
    return tuples.mapNotNull { tuple ->
      val node = tuple.attributes.getOrNull(0)?.key?.toIntOrNull() ?: return@mapNotNull null
      val operation = tuple.attributes.getOrNull(1)?.key ?: return@mapNotNull null
      node to operation
    }.groupBy({ it.first }, { it.second })
  }
}
