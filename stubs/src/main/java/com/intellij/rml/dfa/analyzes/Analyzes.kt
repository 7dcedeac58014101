// Stand-in for the host platform's RML data-flow engine: the relations its built-in analyses compute, and those analyses.
@file:JvmName("AnalyzesKt")
package com.intellij.rml.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation5
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation6
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

private val factory = RmlRelationFactory.getInstance()

val reached: RmlRelation2<S, K> = factory.createRelation2("Reached", S::class, K::class)
val cumulativeReached: RmlRelation2<S, K> = factory.createRelation2("CumulativeReached", S::class, K::class)
val jump: RmlRelation2<S, S> = factory.createRelation2("Jump", S::class, S::class)
val assigned: RmlRelation2<S, V> = factory.createRelation2("Assigned", S::class, V::class)
val assignedGlobal: RmlRelation2<M, V> = factory.createRelation2("AssignedGlobal", M::class, V::class)
val valueUsed: RmlRelation2<S, V> = factory.createRelation2("ValueUsed", S::class, V::class)
val uncontrolledVar: RmlRelation2<S, V> = factory.createRelation2("UncontrolledVar", S::class, V::class)
val varLeakStatement: RmlRelation2<S, V> = factory.createRelation2("VarLeakStatement", S::class, V::class)
val constLeakStatement: RmlRelation3<S, C, B> = factory.createRelation3("ConstLeakStatement", S::class, C::class, B::class)
val returnStmt: RmlRelation2<S, O> = factory.createRelation2("ReturnStmt", S::class, O::class)
val functionStatement: RmlRelation2<M, S> = factory.createRelation2("FunctionStatement", M::class, S::class)
val statementWithCondition: RmlRelation2<S, O> = factory.createRelation2("StatementWithCondition", S::class, O::class)
val store: RmlRelation3<S, V, F> = factory.createRelation3("Store", S::class, V::class, F::class)
val copyFields: RmlRelation4<S, V, F, V> = factory.createRelation4("CopyFields", S::class, V::class, F::class, V::class)
val incomingPT: RmlRelation4<S, K, V, C> = factory.createRelation4("IncomingPT", S::class, K::class, V::class, C::class)
val outgoingPT: RmlRelation4<S, K, V, C> = factory.createRelation4("OutgoingPT", S::class, K::class, V::class, C::class)
val inputHeapPT: RmlRelation4<M, C, F, C> = factory.createRelation4("InputHeapPT", M::class, C::class, F::class, C::class)
val inputMayPointsTo: RmlRelation4<M, O, C, C> = factory.createRelation4("InputMayPointsTo", M::class, O::class, C::class, C::class)
val varMayPointsTo: RmlRelation2<V, C> = factory.createRelation2("VarMayPointsTo", V::class, C::class)
val varPossibleValues: RmlRelation2<V, C> = factory.createRelation2("VarPossibleValues", V::class, C::class)
val fieldPossibleValues: RmlRelation2<F, C> = factory.createRelation2("FieldPossibleValues", F::class, C::class)
val possibleValues: RmlRelation1<C> = factory.createRelation1("PossibleValues", C::class)
val globalPossibleValues: RmlRelation1<C> = factory.createRelation1("GlobalPossibleValues", C::class)
val invalidatedRecords: RmlRelation1<C> = factory.createRelation1("InvalidatedRecords", C::class)
val magicField: RmlRelation1<F> = factory.createRelation1("MagicField", F::class)
val unresolvedCall: RmlRelation2<S, O> = factory.createRelation2("UnresolvedCall", S::class, O::class)
val unresolvedCallTransitive: RmlRelation2<S, B> = factory.createRelation2("UnresolvedCallTransitive", S::class, B::class)
val recursiveCall: RmlRelation2<M, O> = factory.createRelation2("RecursiveCall", M::class, O::class)
val applicableContext: RmlRelation2<M, K> = factory.createRelation2("ApplicableContext", M::class, K::class)
val firstPassProcessedFunction: RmlRelation1<M> = factory.createRelation1("FirstPassProcessedFunction", M::class)
val dependentVar: RmlRelation3<M, V, N> = factory.createRelation3("DependentVar", M::class, V::class, N::class)
val binaryExpansion: RmlRelation3<K, N, B> = factory.createRelation3("BinaryExpansion", K::class, N::class, B::class)
val comparisonBool: RmlRelation4<C, C, P, B> = factory.createRelation4("ComparisonBool", C::class, C::class, P::class, B::class)
val subtypeTC: RmlRelation2<R, R> = factory.createRelation2("SubtypeTC", R::class, R::class)
val arrayIndexExpr: RmlRelation5<M, K, C, C, O> =
  factory.createRelation5("ArrayIndexExpr", M::class, K::class, C::class, C::class, O::class)
val substitutePlaceholders2: RmlRelation5<K, C, C, M, B> =
  factory.createRelation5("SubstitutePlaceholders2", K::class, C::class, C::class, M::class, B::class)
val conditionHolds: RmlRelation4<S, K, O, B> = factory.createRelation4("ConditionHolds", S::class, K::class, O::class, B::class)

val dependentParameter: RmlRelation3<M, N, N> = factory.createRelation3("DependentParameter", M::class, N::class, N::class)
val curContextFilter: RmlRelation1<K> = factory.createRelation1("CurContextFilter", K::class)
val subsetComparison: RmlRelation5<P, B, P, B, P> =
  factory.createRelation5("SubsetComparison", P::class, B::class, P::class, B::class, P::class)
val comparison: RmlRelation3<C, C, P> = factory.createRelation3("Comparison", C::class, C::class, P::class)
val conditionVar2: RmlRelation5<O, B, V, V, P> = factory.createRelation5("ConditionVar2", O::class, B::class, V::class, V::class, P::class)
val constantParameter: RmlRelation2<V, C> = factory.createRelation2("ConstantParameter", V::class, C::class)
val notInitializedFieldUsage: RmlRelation3<O, F, M> = factory.createRelation3("NotInitializedFieldUsage", O::class, F::class, M::class)
val functionInputPTSubstituted: RmlRelation6<M, M, K, N, C, B> =
  factory.createRelation6("FunctionInputPTSubstituted", M::class, M::class, K::class, N::class, C::class, B::class)
val allowNullDereferences: RmlRelation2<S, V> = factory.createRelation2("AllowNullDereferences", S::class, V::class)

/** The analysis that prepares the input of all others; extended through [PreludeExtensionApi]. */
class PreludeAnalysis : DfaAnalysisSpecificationBase()

/** The points-to analysis; extended through [MayPointsToExtensionApi]. */
class MayPointsToAnalysis : DfaAnalysisSpecificationBase()

/** The inter-procedural summary analysis; extended through [IntermediateExtensionApi]. */
class IntermediateAnalysis : DfaAnalysisSpecificationBase()

/** The hooks an extension of the prelude analysis may fill. */
abstract class PreludeExtensionApi : DfaAnalysisSpecificationBase() {
  open val evaluatePossibleValues: RmlStatementBlock = RmlStatementBlock(emptyList())
}

/** The hooks an extension of the points-to analysis may fill. */
abstract class MayPointsToExtensionApi : DfaAnalysisSpecificationBase() {
  open val init: RmlStatementBlock = RmlStatementBlock(emptyList())
  open val finish: RmlStatementBlock = RmlStatementBlock(emptyList())
}

/** The hooks an extension of the summary analysis may fill. */
abstract class IntermediateExtensionApi : DfaAnalysisSpecificationBase() {
  open val init: RmlStatementBlock = RmlStatementBlock(emptyList())
}
