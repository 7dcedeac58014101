/*
 * Checks the RML programs built by the context-sensitive prelude and escape analyses and the
 * printed form of single rules. Variable names x1, x2, ... come from one counter per program or
 * builder, handed out in creation order. The numbers in the expected texts below are therefore
 * fixed by how many variables the earlier rules create.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlIncrementalizeStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlVariableNames
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AnalysisProgramsTest {
  @Test
  fun preludeProgramDeclaresItsRelationsAndMergesTheJumps() {
    val program = PreludeAnalysis().toRmlProgram()
    assertEquals("AssignmentFromVar(S, V, V)", program.inputDeclarations.first().toString())
    assertEquals(listOf("JumpTC", "GetReferenceExpressionWithLambda", "GlobalStmtWithJumps", "AssignmentFromConstantWithGlobals"),
                 program.tempDeclarations.map { it.relationName })
    assertEquals("Jump(x1, x2) = (ConditionalJump(x1, x2) | UnconditionalJump(x1, x2))",
                 program.statementBlock.statements.first().toString())
  }

  @Test
  fun ruleJoinsRelationsComparesVariablesAndMakesConstants() {
    // One names object feeds both the builder and the variables made here, so all numbering is
    // shared.
    val names = RmlVariableNames()
    val builder = ExpressionBuilder(names)
    // The four new variables are x1 (S), x2 and x3 (V) and x4 (B).
    val expr = UniteArrayDeclarator(builder, names.newVariable(S::class.java), names.newVariable(V::class.java),
                                    names.newVariable(V::class.java), names.newVariable(B::class.java))
    // x2 must satisfy ArrayTypeVariable and Declarator(x1, x2) and equal x3, and x4 is compared
    // with the string "0".
    assertEquals("(((ArrayTypeVariable(x2) & Declarator(x1, x2)) & x2 == x3) & x4 == \"0\")", expr.toString())
    // exist binds a fresh variable of the lambda's domain; `some` leaves a column free
    assertEquals("exist x6: C . ((MallocCall(x6) & AllocDispatcher(x6, _, x5)))",
                 ExistsMallocOrAlloc(builder, names.newVariable(com.jetbrains.sourceglider.contextSensitive.input.C::class.java)).toString())
  }

  @Test
  fun escapeProgramIteratesItsRulesUntilBothRelationsAreStable() {
    val program = EscapeAnalysis().toRmlProgram()
    assertEquals(listOf("InvalidatedPointerUsage", "OutOfScopePointerUsage", "EscapedObject"), program.outputDeclarations.map { it.relationName })
    // single fails unless the loop is the program's only top-level statement.
    val loop = program.statementBlock.statements.single() as RmlIncrementalizeStatement
    assertEquals(listOf("IncomingEscape", "CumulativeEscape"), loop.relationNames)
    // substringBefore keeps just the relation name of each rule: four IncomingEscape rules, then
    // one CumulativeEscape.
    assertEquals(listOf("IncomingEscape", "IncomingEscape", "IncomingEscape", "IncomingEscape", "CumulativeEscape"),
                 loop.loopBlock.statements.map { it.toString().substringBefore('(') })
  }

  @Test
  fun jumpClosureFollowsChainsOfJumps() {
    val loop = PreludeAnalysis().toRmlProgram().statementBlock.statements.filterIsInstance<RmlIncrementalizeStatement>()
      .single { it.relationNames == listOf("JumpTC") }
    // JumpTC is the transitive closure of Jump: each step adds a pair linked through an
    // intermediate statement x13.
    assertEquals("JumpTC(x11, x12) += (Jump(x11, x12) | exist x13: S . ((JumpTC(x11, x13) & Jump(x13, x12))))", loop.loopBlock.statements.single().toString())
  }

  @Test
  fun functionStatementFollowsChainsOfJumpsFromTheStart() {
    val loop = PreludeAnalysis().toRmlProgram().statementBlock.statements.filterIsInstance<RmlIncrementalizeStatement>()
      .single { it.relationNames == listOf("FunctionStatement") }
    // Starts from a jump out of a start statement and extends the chain one jump at a time.
    assertEquals("FunctionStatement(x8, x9) += ((StartStmt(x8) & Jump(x8, x9)) | exist x10: S . ((FunctionStatement(x8, x10) & Jump(x10, x9))))",
                 loop.loopBlock.statements.single().toString())
  }

  @Test
  fun referencesOfAGlobalStatementWithJumpsReachEveryStatement() {
    // Picks the one non-loop statement that starts with HasReferences(, failing if there is none
    // or more than one.
    val rule = PreludeAnalysis().toRmlProgram().statementBlock.statements
      .single { it !is RmlIncrementalizeStatement && it.toString().startsWith("HasReferences(") }
    // Any statement x19 gets every reference held by any global statement with jumps.
    assertEquals("HasReferences(x19, x20) += (true(x19) & exist x21: S . ((GlobalStmtWithJumps(x21) & HasReferences(x21, x20))))", rule.toString())
  }
}
