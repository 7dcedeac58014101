/*
 * Lists the relations the C++ input analysis reads: raw call expressions, raw unknown calls and
 * raw private functions, function redeclarations, function pointer uses, the current function and
 * recursive calls. CppInputAnalysisProgramBlock derives its results from these.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.recursiveCall
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

/**
 * Applied to a DeclarationBuilder, where each unary plus adds one relation.
 */
internal object CppInputAnalysisInputBlock : (DeclarationBuilder) -> Unit {
  override fun invoke(builder: DeclarationBuilder) {
    with(builder) {
      +GlobalInput.callExpressionRaw
      +GlobalInputGlobal.functionRedeclaration
      +GlobalInputGlobal.privateFunctionRaw
      +GlobalInput.unknownCallRaw
      +GlobalInputGlobal.functionPointerUse
      +InputRelations.curFunction
      +recursiveCall
    }
  }
}
