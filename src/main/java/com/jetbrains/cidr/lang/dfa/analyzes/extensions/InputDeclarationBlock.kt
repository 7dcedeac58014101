/*
 * Registers five input relations on a DeclarationBuilder, as a function the builder can run during
 * declaration, so expressions built later can refer to them.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.dependentVar
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal object InputDeclarationBlock : (DeclarationBuilder) -> Unit {
  override fun invoke(builder: DeclarationBuilder) {
    // with(builder) makes the builder the receiver for each unaryPlus call below.
    with(builder) {
      // Each unaryPlus declares one input relation; the ConditionHolds and SubsetConditions
      // lambdas read these relations.
      GlobalInputGlobal.thisParameter.unaryPlus()
      GlobalInputGlobal.unsignedIntType.unaryPlus()
      GlobalInput.localVar.unaryPlus()
      GlobalInput.stringLiteral.unaryPlus()
      // dependentVar is imported from the shared rml analyses package, unlike the C++ GlobalInput
      // relations above.
      dependentVar.unaryPlus()
    }
  }
}
