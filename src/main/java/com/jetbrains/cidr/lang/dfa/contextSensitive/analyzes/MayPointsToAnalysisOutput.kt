/*
 * Declares the relations the may-points-to analysis produces as output, from null dereferences and
 * reached statements to points-to facts and read values, through the builder's unary plus.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.DeclarationBuilder

object MayPointsToAnalysisOutput: (DeclarationBuilder) -> Unit {
    override fun invoke(b: DeclarationBuilder) {
      with(b) {
      +nullDereference
        +constantParameter
        +constantFunctionResult
        +reached
        +conditionHolds
        +incomingPTAll
        +callPT
        +globalJump
        +readValue
      }
    }
}
