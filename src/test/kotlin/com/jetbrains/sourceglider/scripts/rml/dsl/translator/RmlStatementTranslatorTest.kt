/*
 * Builds small analysis specifications with the RML DSL, turns them into an RML program and
 * translates each statement. `VariableManagerInitializer` first fills a `VariablesManager` from
 * the program; the translator's `Context` is then built from that manager. The tests inspect the
 * relational expression trees produced, the error messages for rejected programs, and the loop
 * produced for `EscapeAnalysis`.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.translator

import com.jetbrains.cidr.lang.dfa.contextSensitive.Declarations
import com.jetbrains.cidr.lang.dfa.contextSensitive.DfaAnalysisSpecification
import com.jetbrains.cidr.lang.dfa.contextSensitive.Program
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprBinary
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprCompare
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprQuantify
import com.jetbrains.sourceglider.scripts.rml.ast.RelExprVar
import com.jetbrains.sourceglider.scripts.rml.ast.Stmt
import com.jetbrains.sourceglider.scripts.rml.ast.StmtRelAssign
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlStatementBlock
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstTrue
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation1
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder
import com.jetbrains.sourceglider.scripts.rml.parser.Context
import com.jetbrains.sourceglider.scripts.rml.parser.VariablesManager
import com.jetbrains.sourceglider.symtable.SymbolTable
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RmlStatementTranslatorTest {
  /**
   * A specification whose program is the given builder body, with inputs `GlobalStmt` and
   * `contextInfo`, one output `Started` over `S`, and no temporaries.
   */
  private class Spec(private val body: StatementBlockBuilder.() -> Unit) : DfaAnalysisSpecification() {
    val started = RmlRelation1<S>("Started")
    override val input by Declarations { +GlobalInput.globalStmt; +GlobalInput.contextInfo }
    override val output by Declarations { +started }
    override val temp by Declarations {}
    /**
     * `lazy` delays running the body until the program is first read, after the spec has been
     * assigned; this lets a body refer to its own spec's `started`.
     */
    override val program: RmlStatementBlock by lazy { StatementBlockBuilder(com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlVariableNames()).apply(body).build() }
  }

  /**
   * Converts the spec, registers its variables, then translates each top-level statement in order.
   */
  private fun translate(spec: Spec): List<Stmt> {
    val program = spec.toRmlProgram()
    val manager = VariablesManager()
    VariableManagerInitializer(manager, SymbolTable()).initialize(program)
    val translator = RmlStatementTranslator(Context(manager))
    return program.statementBlock.statements.map { translator.translate(it) }
  }

  @Test
  fun constantArgumentBecomesAnExistentialVariableComparedWithIt() {
    // `lateinit` allows the lambda to capture `spec` before assignment; the lambda runs only once
    // `program` is read.
    lateinit var spec: Spec
    spec = Spec { assign(spec.started) { s -> GlobalInput.contextInfo("7", s) } }
    // Expected shape: `Started(x1) = exists _k1 . (contextInfo(_k1, x1) & _k1 == 7)`, where the
    // constant becomes the fresh variable `_k1`.
    val stmt = translate(spec).single() as StmtRelAssign
    assertEquals("Started", stmt.relation)
    assertArrayEquals(arrayOf("x1"), stmt.variables)
    val exist = stmt.expr as RelExprQuantify
    assertArrayEquals(arrayOf("_k1"), exist.variables)
    val join = exist.body as RelExprBinary
    assertArrayEquals(arrayOf("_k1", "x1"), (join.left as RelExprVar).variables)
    val compare = join.right as RelExprCompare
    // `isRightConstant` marks `7` as a literal rather than a variable name.
    assertEquals(listOf("_k1", "7", true), listOf(compare.left, compare.right, compare.isRightConstant))
  }

  @Test
  fun inputRelationsCannotBeAssignedAndEveryArgumentMustBeUsed() {
    assertEquals("Cannot reassign input relation GlobalStmt",
                 assertThrows<RmlParseException> { translate(Spec { assign(GlobalInput.globalStmt) { s -> GlobalInput.globalStmt(s) } }) }.message)
    lateinit var spec: Spec
    // The body ignores its argument, so `x1` of `Started` never appears in the expression.
    spec = Spec { assign(spec.started) { _ -> ConstTrue() } }
    assertEquals("Variable x1 of Started is not used", assertThrows<RmlParseException> { translate(spec) }.message)
  }

  @Test
  fun escapeAnalysisProgramTranslatesIntoOneFixpointLoopOverItsRules() {
    // A full analysis whose program block holds a single statement.
    val program = com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes.EscapeAnalysis().toRmlProgram()
    val manager = VariablesManager()
    VariableManagerInitializer(manager, SymbolTable()).initialize(program)
    // The whole block translates to one `StmtIncrementalize`.
    val loop = RmlStatementTranslator(Context(manager)).translate(program.statementBlock.statements.single())
      as com.jetbrains.sourceglider.scripts.rml.ast.StmtIncrementalize
    // The relations the loop recomputes, in this order.
    assertEquals(listOf("IncomingEscape", "CumulativeEscape"), loop.relations)
    val rules = (loop.loop as com.jetbrains.sourceglider.scripts.rml.ast.StmtSequence).statements.map { it as StmtRelAssign }
    // unite R(args) += E is written as R(args) = R(args) | E
    assertEquals(listOf(0, 0, 0, 0, 0), rules.map { (it.expr as RelExprBinary).operation })
    // The last of the five rules assigns `CumulativeEscape`.
    assertEquals("CumulativeEscape", rules.last().relation)
  }
}
