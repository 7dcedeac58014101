/*
 * Builds, for a fixed c, s, v and p, a relation over a second V value v2 and a preceding prev.
 * ExistVarBranchRelation passes it to builder.exist.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.P
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class VarBranchComparisonRelation(private val builder: ExpressionBuilder, private val c: C, private val s: S, private val analysis: MayPointsToAnalysis, private val v: V, private val p: P) : Function2<V, S, RmlRelationExpression> {
    /**
     * The three factors share positions: prev links incomingPTAll to jump, s links jump to
     * ComparisonWithVarBranch, and v2 links incomingPTAll to that comparison. builder.some fills
     * incomingPTAll's second position.
     */
    override fun invoke(v2: V, prev: S): RmlRelationExpression {
        return builder(incomingPTAll, prev, builder.some, v2, c) * builder(jump, prev, s) * builder(
                analysis.ComparisonWithVarBranch, s, v, v2, p)
    }
}
