/*
 * For a fixed c, relates s and v through varLeakStatement(s, v, false) times incomingPT toward c,
 * times the negation of incomingPT toward unknownConst.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.varLeakStatement
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.unknownConst

internal class IncomingLeakCheck(private val builder: ExpressionBuilder, private val c: C) :
  Function2<S, V, RmlRelationExpression> {
  override fun invoke(s: S, v: V): RmlRelationExpression = with(builder) {
    varLeakStatement(s, v, const<B>(false))
      .times(incomingPT(s, some, v, c))
      .times(incomingPT(s, some, v, unknownConst).not())
  }
}
