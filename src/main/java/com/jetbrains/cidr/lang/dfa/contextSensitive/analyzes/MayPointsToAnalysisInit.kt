/*
 * Fills ValueUsed, a relation between a statement and a variable, from GlobalInput facts, and
 * widens it with plain reads only when quick documentation results are requested.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

/**
 * Runs as a statement-block builder callback, so its steps apply in the order written: ValueUsed
 * is set first and only then optionally extended.
 */
class MayPointsToAnalysisInit(private val analysis: MayPointsToAnalysis) : (StatementBlockBuilder) -> Unit {
  override fun invoke(block: StatementBlockBuilder): Unit = block.run {
    // Each term joined by + is one alternative way statement s uses variable v, with some leaving
    // a position open; an array variable counts when s indexes its array, and in
    // variable-to-variable conditions v is matched in either operand position.
    assign(analysis.ValueUsed) { s, v ->
      // Explicit usage
      (invoke(GlobalInput.privateField, v) * invoke(GlobalInput.fieldInitializer, v, some)) +
      invoke(GlobalInput.assignmentFromVar, s, some, v) +
      invoke(GlobalInput.dereferenceExpression, s, v, some) +
      invoke(GlobalInput.deleteExpression, s, v, some) +
      invoke(GlobalInput.callVarArgument, s, some, some, v) +
      invoke(GlobalInput.returnVarStmt, s, v, some) +
      exist { o -> invoke(GlobalInput.arrayVar, v, o) * (
          invoke(GlobalInput.arrayVarIndexExpr, s, some, o) +
          invoke(GlobalInput.arrayConstIndexExpr, s, some, o)
      )} +
        invoke(GlobalInput.arrayVarIndexExpr, s, v, some) +
        invoke(GlobalInput.newArrayVarLengthExpr, s, some, v) +
      // Implicit (hidden) usage in conditions
        exist { condition ->
            invoke(GlobalInput.conditionStatement, s, condition) * (
              invoke(GlobalInput.equalityToConstCondition, condition, some, v, some) +
              invoke(GlobalInput.nonEqualityToConstCondition, condition, some, v, some) +
              invoke(GlobalInput.equalityToVarCondition, condition, some, v, some) +
              invoke(GlobalInput.nonEqualityToVarCondition, condition, some, v, some) +
              invoke(GlobalInput.equalityToVarCondition, condition, some, some, v) +
              invoke(GlobalInput.nonEqualityToVarCondition, condition, some, some, v) +
              invoke(GlobalInput.equalityToCallCondition, condition, some, v, some) +
              invoke(GlobalInput.nonEqualityToCallCondition, condition, some, v, some) +
              invoke(GlobalInput.comparisonWithConstCondition, condition, some, v, some, some) +
              invoke(GlobalInput.comparisonWithVarCondition, condition, some, v, some, some) +
              invoke(GlobalInput.comparisonWithVarCondition, condition, some, some, v, some)
            )
          }
    }

    // Because unite adds to the relation rather than replacing it, ordinary reads join the uses
    // set above only when CollectResultForQuickDoc holds.
    If(analysis.CollectResultForQuickDoc, {
      unite(analysis.ValueUsed) { s, v -> invoke(GlobalInput.read, s, v, some) }
    })
  }
}
