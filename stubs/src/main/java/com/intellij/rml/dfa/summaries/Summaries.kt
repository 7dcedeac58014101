// Stand-in for the host platform's RML data-flow engine: function summaries (conditions and the tuples of summary relations).
package com.intellij.rml.dfa.summaries

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation

/** A condition on inputs of a summary: left, operator predicate, right. */
data class Condition(val left: String, val right: String, val predicate: String) {
  override fun toString(): String = "$left $predicate $right"
}

/** The tuples of summary relations, keyed by relation name; each tuple is the list of its column values. */
class SummaryAttributes(private val tuples: Map<String, List<List<String>>>) {
  fun getAttributes(relation: RmlRelation): List<List<String>> = tuples[relation.name].orEmpty()

  /** The tuples whose column [column] holds [function], with that column dropped. */
  fun getAttributes(relation: RmlRelation, column: Int, function: Attribute): List<List<String>> =
    getAttributes(relation).filter { it.getOrNull(column) == function.key }.map { it.filterIndexed { i, _ -> i != column } }

  /**
   * The tuples whose column [column] holds [function], grouped by the values of [guardColumns] (joined
   * with commas); the key column and the guard columns are dropped from each tuple.
   */
  fun getAttributes(relation: RmlRelation, column: Int, function: Attribute, vararg guardColumns: Int): Map<String, List<List<String>>> =
    getAttributes(relation).filter { it.getOrNull(column) == function.key }.groupBy(
      { tuple -> guardColumns.joinToString(",") { tuple.getOrNull(it).orEmpty() } },
      { tuple -> tuple.filterIndexed { i, _ -> i != column && i !in guardColumns } })

  /** Key and value of a two-column relation. */
  fun getAttributesMap(relation: RmlRelation): Map<String, String> =
    getAttributes(relation).filter { it.size >= 2 }.associate { it[0] to it[1] }

  /** The condition a guard stands for; the guard itself where no condition of it is known. */
  fun generateCondition(guard: String, conditions: Map<Int, Condition>): String =
    guard.toIntOrNull()?.let { conditions[it]?.toString() } ?: guard
}
