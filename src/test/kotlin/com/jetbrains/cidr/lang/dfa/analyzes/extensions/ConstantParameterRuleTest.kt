/*
 * Checks the printed form of the constant-parameter rule: the pair is kept only when v has no
 * local binding whose type is a reference type.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.RmlDomainValue
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlArgument
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConstantParameterRuleTest {
  @Test
  fun constantParameterIsKeptOnlyWithoutAReferenceTypedLocalBinding() {
    val v: V = RmlDomainValue(RmlArgument.Variable("v"))
    val c: C = RmlDomainValue(RmlArgument.Variable("c"))
    // v and c are plain variables, so they print under these names.
    val rule = ConstantParameterRule(ExpressionBuilder(), v, c)
    assertEquals("(ConstantParameter(v, c) & !exists x1: (LocalVar(v, x1) & ReferenceType(x1)))", rule.toString())
  }
}
