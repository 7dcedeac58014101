package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.fieldPossibleValues
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

// Possible values of a private field: its initializer, constant stores, or any value when it is written uncontrolled
internal object CppVarLeakExtensionProgram2_7 : (ExpressionBuilder, F, C) -> RmlRelationExpression {
  /**
   * The result holds only for private fields that already have at least one privateFieldPT
   * constant. Each c must then come from one of the alternatives below.
   */
  override fun invoke(builder: ExpressionBuilder, f: F, c: C): RmlRelationExpression = with(builder) {
    // Here * requires every part to hold, and + accepts any one of the alternatives. The
    // no-initializer alternative places no limit on c. fieldPossibleValues applies only after a
    // variable, expression or uncontrolled store to f.
    GlobalInputGlobal.privateField(f) *
        exist { constant: C -> privateFieldPT(f, constant) } *
        (GlobalInputGlobal.fieldInitializer(f, c) +
            InputRelations.storeConst(some, some, f, c) +
            !GlobalInputGlobal.fieldInitializer(f, some) +
            (InputRelations.storeVar(some, some, f, some) +
                InputRelations.storeExpr(some, some, f) +
                InputRelations.uncontrolledFieldStmt(some, some, f)) *
            fieldPossibleValues(f, c))
  }
}
