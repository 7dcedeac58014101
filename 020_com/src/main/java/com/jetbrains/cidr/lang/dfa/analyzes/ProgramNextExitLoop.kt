package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.returnStmt
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

// NextExit s sExit o ::= ¬returnStmt s _ ∧ ∃next: jump s next ∧ NextExit next sExit o
internal class ProgramNextExitLoop(
  private val analysis: MemoryAllocationAnalysis
) : (StatementBlockBuilder) -> Unit {

  override fun invoke(loop: StatementBlockBuilder) {
    // A non-return statement inherits every (sExit, o) pair of its jump successors, so repeated
    // passes carry pairs back along longer jump chains.
    loop.assign(analysis.NextExit)
                  { s, sExit, o ->
                    not(returnStmt(s, some)) * exist { next ->
                      jump(s, next) * analysis.NextExit(next, sExit, o)
                    }
                  }
  }
}
