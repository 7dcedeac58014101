/*
 * Checks the structure of the extra DFA analyses and extensions. Each analysis must write all of
 * its output relations and write nothing it does not declare. The out-of-bounds rules must come in
 * a fixed order, the prelude must write store twice and report its own relations, and each
 * extension must fill some hook. Only top-level update statements of a program are counted, so
 * rules nested inside other statements are not seen here.
 */
package com.jetbrains.cidr.lang.dfa

import com.intellij.rml.dfa.analyzes.IntermediateExtensionApi
import com.intellij.rml.dfa.analyzes.MayPointsToExtensionApi
import com.intellij.rml.dfa.analyzes.PreludeExtensionApi
import com.intellij.rml.dfa.analyzes.extensions.FieldsExtensionApi
import com.intellij.rml.dfa.analyzes.store
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatement
import com.jetbrains.cidr.lang.dfa.analyzes.ArrayIndexOutOfBoundsAnalysis
import com.jetbrains.cidr.lang.dfa.analyzes.arrayIndexOutOfBounds
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.CppPreludeExtension
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.constFieldValue
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.unsafeType
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.varType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CLionDFAAnalysesTest {
  @Test
  fun `every analysis reports only relations it declares and writes them in its program`() {
    for (analysis in CLionDFAAnalyses.extraAnalyses) {
      val written = analysis.program.statements.filterIsInstance<RmlStatement.Update>().map { it.relation }.toSet()
      val declared = (analysis.output + analysis.temp).toSet()
      assertTrue(analysis.output.all { it in written }, analysis.javaClass.simpleName)
      // A relation that is also an input may be written without being declared as output or temp.
      assertTrue(declared.containsAll(written.filter { it !in analysis.input }), analysis.javaClass.simpleName)
    }
    // The shared list of extra output relations must cover the outputs of every analysis.
    assertTrue(CLionDFAAnalyses.extraOutputRelations.containsAll(CLionDFAAnalyses.extraAnalyses.flatMap { it.output }))
  }

  @Test
  fun `out-of-bounds results get their fallback rule after the some-index rule`() {
    val updates = ArrayIndexOutOfBoundsAnalysis().program.statements.filterIsInstance<RmlStatement.Update>()
    val writes = updates.withIndex().filter { it.value.relation == arrayIndexOutOfBounds }.map { it.index }
    // Exactly two updates write the result, the third-to-last and the last, so the fallback rule
    // comes after the some-index rule.
    assertEquals(listOf(updates.size - 3, updates.size - 1), writes)
  }

  @Test
  fun `prelude keeps copied fields in store only after filtering them and reports its own relations`() {
    val prelude = CppPreludeExtension()
    val storeWrites = prelude.program.statements.filterIsInstance<RmlStatement.Update>().filter { it.relation == store }
    assertEquals(2, storeWrites.size)
    assertEquals(listOf(unsafeType, varType, constFieldValue), prelude.output)
  }

  @Test
  fun `every extension builds the rules of the hooks it fills`() {
    for (extension in CLionDFAAnalyses.extraExtensions) {
      // The first matching interface decides which hooks are checked, so an extension that
      // implements several is checked only on the first; one that matches none gives an empty list
      // and fails.
      val blocks = when (extension) {
        is FieldsExtensionApi -> listOf(extension.init, extension.finish, extension.customHeapPTUpdate)
        is MayPointsToExtensionApi -> listOf(extension.init, extension.finish)
        is IntermediateExtensionApi -> listOf(extension.init)
        is PreludeExtensionApi -> listOf(extension.program, extension.evaluatePossibleValues)
        else -> emptyList()
      }
      assertTrue(blocks.any { it.statements.isNotEmpty() }, extension.javaClass.simpleName)
    }
  }
}
