/*
 * Builds the relation expression for one call site, fixed by a heap object, a node and a context,
 * that is returned for a given pair s and i. The result combines the cumulative reached relation
 * at s and i with a sum of alternatives, one for each kind of call argument. These are variable,
 * call, condition, constant, allocation and expression arguments.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.N
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * The builder supplies exist, * and +, and analysis supplies the cumulative relations the
 * expression refers to.
 */
class CallReachedRule(
    private val builder: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val heapObject: O,
    private val node: N,
    private val context: C
) : (S, K) -> RmlRelationExpression {

    /**
     * Both s and i are bound by the caller, while v1, o1 and b are quantified inside each
     * alternative with exist.
     */
    override fun invoke(s: S, i: K): RmlRelationExpression = with(builder) {
        // Every alternative is inside the parentheses, so CumulativeReached(s, i) applies to all
        // of them through *. A variable argument is joined with incomingPTAll, and a call argument
        // with CumulativeCallPT. A condition argument goes through conditionHolds and boolToInt,
        // and a constant goes through heapInsensitiveConstant. The allocation and expression terms
        // are added with no further join.
        analysis.CumulativeReached(s, i) * (
                exist<V> { v1: V ->
                    GlobalInput.callVarArgument(s, heapObject, node, v1) * incomingPTAll(s, i, v1, context)
                } + exist<O> { o1: O ->
                    GlobalInput.callCallArgument(s, heapObject, node, o1) * analysis.CumulativeCallPT(o1, context)
                } + exist<O, B> { o1: O, b: B ->
                    GlobalInput.callConditionArgument(s, heapObject, node, o1) * conditionHolds(s, i, o1, b) * GlobalInput.boolToInt(b, context)
                } + GlobalInput.callConstArgument(s, heapObject, node, context) * heapInsensitiveConstant(context) +
                // Allocations
                callAllocArgument(s, i, heapObject, node, context) +
                GlobalInput.callExprArgument(s, heapObject, node)
        )
    }

}
