/*
 * Runs the C++ input analysis. It fills callExpression and unknownCall from helper objects, then
 * derives privateFunction from them and the raw inputs. callExpression must be assigned before
 * privateFunction, because the private test excludes any function that appears as the middle
 * column of a call expression. unknownCall is filled with unite instead of assign. The
 * function-pointer check works through redeclarations: m fails if any m2 that redeclares it is
 * used through a pointer.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.recursiveCall
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal object CppInputAnalysisProgramBlock : (StatementBlockBuilder) -> Unit {
  override fun invoke(builder: StatementBlockBuilder) {
    with(builder) {
      // Must come before privateFunction, which reads this relation.
      assign(InputRelations.callExpression, CppInputAnalysisProgramCallExpression)
      unite(InputRelations.unknownCall, CppInputAnalysisProgramUnknownCall)

      // A function is private when it is raw-private, not recursive, never called
      // and has no redeclaration that is used through a function pointer.
      assign(InputRelationsGlobal.privateFunction) { m: M ->
        times(times(times(times(invoke(InputRelations.curFunction, m),
                                invoke(GlobalInputGlobal.privateFunctionRaw, m)),
                          not(invoke(recursiveCall, m, some))),
                    not(invoke(InputRelations.callExpression, some, m, some))),
              not(exist { m2: M -> times(invoke(GlobalInputGlobal.functionPointerUse, m2),
                                         invoke(GlobalInputGlobal.functionRedeclaration, m, m2)) }))
      }
    }
  }
}
