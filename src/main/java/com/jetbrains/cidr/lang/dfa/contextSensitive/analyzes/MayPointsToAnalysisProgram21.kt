/*
 * Builds the condition an object o must meet, as a relation expression. It holds when some
 * statement s, context k and variable v exist such that s dereferences v into o and (s, k) is
 * reached. The incoming points-to set of v must contain the constant "0" but not "unknown const".
 * No value in that set may be one for which MallocCallWithDispatcher holds. times joins the
 * conditions and not negates them.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstValue
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.reflect.full.createInstance

class MayPointsToAnalysisProgram21(
        private val analysis: MayPointsToAnalysis
) : (ExpressionBuilder, O) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder, o: O): RmlRelationExpression {
        return builder.exist { s: S, k: K, v: V ->
            with(builder) {
                GlobalInput.dereferenceExpression(s, v, o)
                        .times(reached(s, k))
                        .times(incomingPTAll(s, k, v, C::class.createInstance().also { it.argument = ConstValue("0") }))
                        .times(incomingPTAll(s, k, v, C::class.createInstance().also { it.argument = ConstValue("unknown const") }).not())
                        .times(exist { c: C ->
                            incomingPTAll(s, k, v, c).times(analysis.MallocCallWithDispatcher(c))
                        }.not())
            }
        }
    }
}
