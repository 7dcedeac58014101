package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.I
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.recursiveCall
import com.intellij.rml.dfa.analyzes.unresolvedCall
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.IncrementalizeBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

// The rules of InfiniteRecursionAnalysis. Its temporary relations are reached by name, as the
// engine identifies relations by their names.
private val Recursion = RmlRelation1<I>("Recursion")
private val TerminatingStatement = RmlRelation1<I>("TerminatingStatement")

/**
 * CFG nodes whose statement range holds a call of the current function to itself.
 */
internal val recursionStep: (ExpressionBuilder, I) -> RmlRelationExpression = { builder, i ->
  with(builder) {
    exist { m: M, o: O -> InputRelations.curFunction(m) * recursiveCall(m, o) * GlobalInput.statementRange(i, o) }
  }
}

/**
 * Nodes from which the function can end: its exit nodes and nodes of unresolved calls (which may not
 * return) to start with, then every node that is no recursion and jumps to such a node.
 */
internal fun terminatingStatementIncrement(builder: IncrementalizeBuilder) {
  builder.init {
    assign(TerminatingStatement) { i ->
      exist { m: M -> InputRelations.curFunction(m) * GlobalInput.exitNode(m, i) } +
      exist { s: S -> GlobalInput.contextInfo(i, s) * unresolvedCall(s, some) }
    }
  }
  builder.loop {
    unite(TerminatingStatement) { i ->
      !Recursion(i) * exist { next: I -> GlobalInput.nodeJump(i, next) * TerminatingStatement(next) }
    }
  }
}

/**
 * Recursive calls of a function (other than a destructor) whose start node cannot reach an end.
 */
internal val infiniteRecursionAssignment: (ExpressionBuilder, O) -> RmlRelationExpression = { builder, o ->
  with(builder) {
    exist { m: M, start: I ->
      InputRelations.curFunction(m) * !GlobalInputGlobal.destructor(m) * recursiveCall(m, o) *
      GlobalInput.startNode(m, start) * !TerminatingStatement(start)
    }
  }
}
