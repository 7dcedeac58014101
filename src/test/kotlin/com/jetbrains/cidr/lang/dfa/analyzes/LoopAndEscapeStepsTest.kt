/*
 * Renders rules of the loop-conditions and escape analyses as text with their variables renumbered
 * in order of appearance, so the expected rules do not depend on the absolute numbering. The tests
 * pin the order of the loop-conditions rules and the seed and step of the fixed-point loops for
 * the out-of-scope, invalidated-owner and local-reference-container relations.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.ast.RmlStatement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LoopAndEscapeStepsTest {
  /** The rule as text, its variables renamed x1, x2, ... in the order they first appear. */
  private fun RmlStatement.Update.rule(): String {
    val names = mutableMapOf<String, String>()
    return Regex("x\\d+").replace("${relation.name}(${parameters.joinToString()}) = $expression") {
      // getOrPut reuses the first new name for repeats, so x7(x9, x7) becomes x1(x2, x1).
      names.getOrPut(it.value) { "x${names.size + 1}" }
    }
  }

  @Test
  fun `loop conditions are reported only when no statement of the loop updates them`() {
    // Every statement is cast to an update, so any other kind of statement in this program fails
    // the test with a cast error.
    val updates = LoopConditionsAnalysis().program.statements.map { it as RmlStatement.Update }
    assertEquals(listOf("UnreachableNode", "LoopExit", "LoopWithExtraExit", "LoopConditionUpdated", "LoopConditionNotUpdated"),
                 updates.map { it.relation.name })
    // A loop exits where a loop node jumps to a reachable node that is not in the same loop.
    assertEquals("LoopExit(x1, x2) = (LoopNode(x1, x2) & exists x3: ((NodeJump(x2, x3) & !UnreachableNode(x3)) & !LoopNode(x1, x3)))",
                 updates[1].rule())
    // only conditions that no statement of the loop updates are reported
    assertEquals("LoopConditionNotUpdated(x1, x2) = exists x3, x4: (((LoopConditionVar(x3, x2, x1) & !LoopConditionUpdated(x1)) & " +
                 "exists x5, x6: ((((!ConditionHolds(_, x6, x1, \"false\") | ConditionHolds(_, x6, x1, \"true\")) & ContextFilter(x5, x6)) & " +
                 "CurFunction(x5)) & Reached(x4, x6))) & ContextInfo(x3, x4))", updates.last().rule())
  }

  @Test
  fun `out-of-scope and invalidated owners are carried along jumps until the holder is assigned again`() {
    // Fixed-point loops are keyed by their one relation; a loop over several relations fails on
    // single.
    val loops = EscapeAnalysis().program.statements.filterIsInstance<RmlStatement.Incrementalize>()
      .associate { it.relations.single().name to it }
    val outOfScope = loops.getValue("OutOfScope")
    assertEquals(listOf("OutOfScope(x1, x2) = EndOfScope(x1, x2)"), outOfScope.init.statements.map { (it as RmlStatement.Update).rule() })
    // Each step carries an out-of-scope owner from a node to its jump target, unless the holder is
    // assigned at that target.
    assertEquals(listOf("OutOfScope(x1, x2) = exists x3: ((OutOfScope(x3, x2) & Jump(x3, x1)) & !Assigned(x1, x2))"),
                 outOfScope.loop.statements.map { (it as RmlStatement.Update).rule() })
    val owner = loops.getValue("OwnerInvalidated")
    assertEquals("OwnerInvalidated(x1, x2, x3) = exists x4: ((OwnerInvalidated(x4, x2, x3) & Jump(x4, x1)) & !Assigned(x1, x2))",
                 (owner.loop.statements.single() as RmlStatement.Update).rule())
  }

  @Test
  fun `each local reference starts as its own container`() {
    val container = EscapeAnalysis().program.statements.filterIsInstance<RmlStatement.Incrementalize>()
      .single { it.relations.single().name == "LocalReferenceContainer" }
    // The seed makes each local reference x3 its own container x4, with the first two columns left
    // unconstrained.
    assertEquals(listOf("LocalReferenceContainer(x1, x2, x3, x4) = ((LocalReference(x3, _) & x3 = x4) & (any(x1) & any(x2)))"), container.init.statements.map { (it as RmlStatement.Update).rule() })
  }
}
