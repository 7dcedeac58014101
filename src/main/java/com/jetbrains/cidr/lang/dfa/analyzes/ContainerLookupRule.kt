/*
 * Builds, for one candidate c3, the step that extends LocalReferenceContainer. At (s, k), c1 must
 * have an outgoing heap edge to c3 through some field and none to unknownConst. c3 must already be
 * a container of c2. ContainerRule then quantifies c3 away with exist.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.unknownConst

internal class ContainerLookupRule(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val k: K,
    private val c1: C,
    private val analysis: EscapeAnalysis,
    private val c2: C
) : (C) -> RmlRelationExpression {
    override operator fun invoke(c3: C): RmlRelationExpression = with(builder) {
        ((outgoingHeapPT(s, k, c1, some, c3) * !outgoingHeapPT(s, k, c1, some, unknownConst)) *
                analysis.LocalReferenceContainer(s, k, c3, c2))
    }
}
