/*
 * Holds for an M and N pair when m is in curFunction, dependentParameter links m, p and the fixed
 * nVar, and GlobalInputGlobal.thisParameter links m to p.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.dependentParameter
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class SubsetConditionsParameterLambda(val builder: ExpressionBuilder,
                                               val nVar: N) : (M, N) -> RmlRelationExpression {
  override fun invoke(m: M, p: N): RmlRelationExpression {
    return with(builder) {
      // The parameter called p here has type N, unlike the P-typed p used elsewhere;
      // SubsetConditionsNVarLambda binds both m and p with exist.
      InputRelations.curFunction(m) * dependentParameter(m, p, nVar) * GlobalInputGlobal.thisParameter(m, p)
    }
  }
}
