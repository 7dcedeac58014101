package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.returnStmt
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

// NextExit s sExit o ::= (returnStmt s o + ¬returnStmt s _ ∧ ¬∃s1: ... ∧ functionExit o) ∧ s = sExit
internal class ProgramNextExitInit(private val analysis: MemoryAllocationAnalysis) : (StatementBlockBuilder) -> Unit {

  override fun invoke(init: StatementBlockBuilder) {
    // Seed for NextExit: a statement pairs only with itself as sExit. A return gives its own o;
    // otherwise s must jump nowhere and o must be a function exit.
    init.assign(analysis.NextExit) { s, sExit, o ->
      (returnStmt(s, o) + (not(returnStmt(s, some)) * not(exist { s1 ->
        jump(s, s1) * not(returnStmt(s, s1))
      }) * GlobalInput.functionExit(o))) * RmlVariableComparisonExpr(s.argument, sExit.argument, AttributeBinOp.EQ)
    }
  }
}
