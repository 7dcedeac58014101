package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

// Steps of MayPointsToAnalysisIncrementalize: init sets ValueUsed once, the loop recomputes
// ReachedUnconditionally from the unconditional reach facts.

internal fun initBlock(analysis: MayPointsToAnalysis): StatementBlockBuilder.() -> Unit = InitValueUsed(analysis)

internal fun reachedUnconditionallyExpr(
    @Suppress("UNUSED_PARAMETER") analysis: MayPointsToAnalysis
): () -> ExpressionBuilder.(S, K) -> RmlRelationExpression = { { s, k -> unconditionalReach(s, k) } }
