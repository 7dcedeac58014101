/*
 * Supplies the body for PreludeRelation2's exist, which calls it with an M value and an O value.
 * It combines startStmt, externalCall and parameter relations with nested times.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class PreludeRelation2Inner(private val assign: ExpressionBuilder, private val s: S, private val k: K, private val v: V, private val o: O): Function2<M, O, RmlRelationExpression> {
    override fun invoke(m: M, o2: O): RmlRelationExpression {
        // o2, the O value passed in, feeds startStmt and externalCall, while the captured o goes
        // to parameter, and m links startStmt with parameter. Swapping o and o2 would change which
        // objects each relation constrains.
        return assign.times(assign.times(assign.invoke(GlobalInput.startStmt, m, o2, s, k), assign.invoke(GlobalInput.externalCall, o2)), assign.invoke(GlobalInput.parameter, m, assign.some, v, o))
    }
}
