// Stand-in for the host platform's RML data-flow engine: the relations of its extensible analyses (fields, calls).
@file:JvmName("ExtensionsKt")
package com.intellij.rml.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation5
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

private val factory = RmlRelationFactory.getInstance()

val outgoingHeapPT: RmlRelation5<S, K, C, F, C> =
  factory.createRelation5("OutgoingHeapPT", S::class, K::class, C::class, F::class, C::class)
val incomingHeapPT: RmlRelation5<S, K, C, F, C> =
  factory.createRelation5("IncomingHeapPT", S::class, K::class, C::class, F::class, C::class)
val modifiedHeapPT: RmlRelation5<M, K, C, F, C> =
  factory.createRelation5("ModifiedHeapPT", M::class, K::class, C::class, F::class, C::class)
val modifiedGlobalsPT: RmlRelation4<M, K, V, C> = factory.createRelation4("ModifiedGlobalsPT", M::class, K::class, V::class, C::class)
val functionResultPT: RmlRelation3<M, K, C> = factory.createRelation3("FunctionResultPT", M::class, K::class, C::class)
val functionArgumentPT: RmlRelation4<M, K, N, C> = factory.createRelation4("FunctionArgumentPT", M::class, K::class, N::class, C::class)
val callPT: RmlRelation3<O, K, C> = factory.createRelation3("CallPT", O::class, K::class, C::class)
val callContext: RmlRelation3<S, K, K> = factory.createRelation3("CallContext", S::class, K::class, K::class)
val substitutePlaceholders: RmlRelation5<S, M, K, C, C> =
  factory.createRelation5("SubstitutePlaceholders", S::class, M::class, K::class, C::class, C::class)
val heapPTFilter: RmlRelation4<S, C, F, C> = factory.createRelation4("HeapPTFilter", S::class, C::class, F::class, C::class)
val recordHasField: RmlRelation2<C, F> = factory.createRelation2("RecordHasField", C::class, F::class)
val fieldValueUsage: RmlRelation5<M, K, C, O, F> =
  factory.createRelation5("FieldValueUsage", M::class, K::class, C::class, O::class, F::class)
val store: RmlRelation3<S, V, F> = com.intellij.rml.dfa.analyzes.store
val dependentCondition1: RmlRelation5<M, N, C, P, N> =
  factory.createRelation5("DependentCondition1", M::class, N::class, C::class, P::class, N::class)
val dependentCondition2: RmlRelation5<M, N, N, P, N> =
  factory.createRelation5("DependentCondition2", M::class, N::class, N::class, P::class, N::class)
val inputVarMayBeAliased: RmlRelation2<M, N> = factory.createRelation2("InputVarMayBeAliased", M::class, N::class)
val aliasingConsts: RmlRelation3<K, C, C> = factory.createRelation3("AliasingConsts", K::class, C::class, C::class)
val contextFilter: RmlRelation2<M, K> = factory.createRelation2("ContextFilter", M::class, K::class)
val orderedDependentConditions1: RmlRelation4<N, C, P, N> =
  factory.createRelation4("OrderedDependentConditions1", N::class, C::class, P::class, N::class)

/** The fields analysis (heap points-to through record fields); extended through [FieldsExtensionApi]. */
class FieldsExtension : DfaAnalysisSpecificationBase()

/** The hooks an extension of the fields analysis may fill. */
abstract class FieldsExtensionApi : DfaAnalysisSpecificationBase() {
  open val init: RmlStatementBlock = RmlStatementBlock(emptyList())
  open val finish: RmlStatementBlock = RmlStatementBlock(emptyList())
  open val customHeapPTUpdate: RmlStatementBlock = RmlStatementBlock(emptyList())
}
