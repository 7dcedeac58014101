/*
 * Checks that the conditions extension declares its two temporary relations and that its finish
 * block assigns the string comparisons before uniting them into the conditions that hold.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.rml.dsl.ast.RmlStatement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CppConditionsExtensionTest {
  @Test
  fun `string comparisons are computed before they are added to the conditions that hold`() {
    val extension = CppConditionsExtension()
    assertEquals(listOf("UnsignedIntFilter", "ComparisonWithStrings"), extension.temp.map { it.name })
    val updates = extension.finish.statements.map { it as RmlStatement.Update }
    assertEquals(listOf(RmlStatement.Kind.ASSIGN to "ComparisonWithStrings", RmlStatement.Kind.UNITE to "ConditionHolds"),
                 updates.map { it.kind to it.relation.name })
    // The union's parameters are taken by position, so the expected text uses whatever names they
    // print with.
    val (s, k, o, b) = updates[1].parameters
    assertEquals("(StatementWithCondition($s, $o) & ComparisonWithStrings($s, $k, $o, $b))", updates[1].expression.toString())
  }
}
