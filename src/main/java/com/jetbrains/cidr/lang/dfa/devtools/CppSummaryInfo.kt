/*
 * Holds a function summary for display: input variables keyed by placeholder index, where the
 * first dependentVarsCnt are dependent, plus numbered conditions. Helpers map placeholder strings
 * back to variable names.
 */
package com.jetbrains.cidr.lang.dfa.devtools

import com.intellij.rml.dfa.devtools.SummaryInfo
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.summaries.Condition
import com.intellij.rml.dfa.utils.MetaInfo

class CppSummaryInfo(
  val dependentVarsCnt: Int, // number of leading entries of inputVars that are dependent vars
  val inputVars: Map<Int, String>,
  val conditions: Map<Int, Condition>,
  override val code: String
) : SummaryInfo {

  internal fun placeholderNumber(value: String): Int? {
    return if (value.startsWith("placeholder\$"))
      // For example, placeholder$3 yields 3, while a non-numeric suffix makes toInt throw
      // NumberFormatException.
      value.substring("placeholder\$".length).toInt()
    else null
  }

  internal fun substitutePlaceholders(value: String): String {
    val number = placeholderNumber(value)
    return if (number != null) inputVars[number] ?: value else value
  }

  internal fun substitutePlaceholders(values: List<String>): String {
    return when {
      values.size == 1 -> substitutePlaceholders(values.first())
      // Two to nine values are listed in full, and ten or more show only the count.
      values.size < 10 -> "anyOf { ${values.joinToString(transform = ::substitutePlaceholders)} }"
      else -> "anyOf { ${values.size} values... }"
    }
  }

  override fun getFunctionInfo(): List<MetaInfo> {
    // Both variable sections assume keys 0 until inputVars.size are all present, or !! throws.
    // Conditions are sorted by key.
    return listOf(
      MetaInfo(
        "Dependent vars", (0 until dependentVarsCnt).map {
          DfaConstants.placeholder(it).key to inputVars[it]!!
        }),
      MetaInfo(
        "Other input vars", (dependentVarsCnt until inputVars.size).map { DfaConstants.placeholder(it).key to inputVars[it]!! }),
      MetaInfo("Conditions", this.conditions.entries.sortedBy { it.key }.map { it.key.toString() to it.value.toString() })
    )
  }
}
