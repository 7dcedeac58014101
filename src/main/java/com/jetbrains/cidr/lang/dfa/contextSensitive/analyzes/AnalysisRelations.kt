/*
 * Declares the relations that the analyses share, as values visible only inside this module; each
 * RmlRelationN takes N column types, and its string argument is the relation's name, which need
 * not match the property name (Caller_ is named Caller). Rules use these values as terms.
 * CallPointsToRule joins reached with callPT, OutgoingPTAllPropagation reads incomingPTAll and
 * assigned, InitValueUsed seeds ValueUsed from readVar, and reachedUnconditionallyExpr yields
 * unconditionalReach.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.I
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.N
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.P
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation1
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation2
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation3
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation4
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation5

// Relations the analyses hand on to each other: the prelude analysis produces the first group,
// the points-to analysis the second, the escape analysis the third.

// PreludeAnalysis output
internal val jump = RmlRelation2<S, S>("Jump")
internal val complexVariable = RmlRelation1<V>("ComplexVariable")
internal val functionStatement = RmlRelation2<S, S>("FunctionStatement")
internal val hasReferences = RmlRelation2<S, V>("HasReferences")
internal val nonInitializedDeclaratorCS = RmlRelation4<S, S, V, K>("NonInitializedDeclaratorCS")
/**
 * OutgoingPTAllPropagation uses this negated: a points-to fact for x survives a statement only
 * when no assigned(s, x) tuple exists for it.
 */
internal val assigned = RmlRelation2<S, V>("Assigned")
/**
 * Has the same column types as assigned but is a separate relation, so rules that read only
 * assigned never see these tuples.
 */
internal val assignedRecursive = RmlRelation2<S, V>("AssignedRecursive")
internal val fieldFlow = RmlRelation4<S, V, V, V>("FieldFlow")
internal val uncontrolledFields = RmlRelation2<V, V>("UncontrolledFields")
internal val assignmentFromAlloc = RmlRelation4<S, V, C, C>("AssignmentFromAlloc")
internal val returnAllocStmt = RmlRelation3<S, C, C>("ReturnAllocStmt")
internal val callAllocArgument = RmlRelation5<S, O, N, C, C>("CallAllocArgument")
internal val heapInsensitiveConstant = RmlRelation1<C>("HeapInsensitiveConstant")
internal val outgoingMustAliased = RmlRelation3<S, V, V>("OutgoingMustAliased")

// MayPointsToAnalysis output
internal val nullDereference = RmlRelation1<O>("NullDereference")
internal val constantParameter = RmlRelation2<M, N>("ConstantParameter")
internal val constantFunctionResult = RmlRelation2<M, C>("ConstantFunctionResult")
/**
 * CallPointsToRule counts a start only when a reached tuple exists for it. A function whose starts
 * are all unreached fails the rule's exist clause, so it gets no constant function result.
 */
internal val reached = RmlRelation2<S, K>("Reached")
internal val conditionHolds = RmlRelation4<S, K, O, B>("ConditionHolds")
/**
 * At a reached (s, k), OutgoingPTAllPropagation copies each tuple (s, k, x, c) to the exit side
 * unless s assigns x.
 */
internal val incomingPTAll = RmlRelation4<S, K, V, C>("IncomingPTAll")
/**
 * In CallPointsToRule's constant-result case, c qualifies only if every callPT target of the call
 * shares c's argument. For example, targets with two different arguments rule the call out.
 */
internal val callPT = RmlRelation2<O, C>("CallPT")
internal val globalJump = RmlRelation4<S, K, S, K>("GlobalJump")
internal val readValue = RmlRelation3<S, V, C>("ReadValue")

// Escape analysis output
internal val invalidatedPointerUsage = RmlRelation2<S, V>("InvalidatedPointerUsage")
internal val outOfScopePointerUsage = RmlRelation2<S, V>("OutOfScopePointerUsage")
internal val escapedObject = RmlRelation2<S, V>("EscapedObject")

// Facts the points-to program reads besides GlobalInput
internal val alloc = RmlRelation3<S, V, C>("Alloc")
internal val StaticNode = RmlRelation2<V, C>("StaticNode")
internal val EqualityCheckConstNode = RmlRelation3<S, V, C>("EqualityCheckConstNode")
internal val NonEqualityCheckConstNode = RmlRelation3<S, V, C>("NonEqualityCheckConstNode")
internal val ConditionAssignsValue = RmlRelation2<V, V>("ConditionAssignsValue")
internal val ComparisonOperator = RmlRelation3<V, V, P>("ComparisonOperator")
internal val noNegatedCheckToConst = RmlRelation2<V, C>("NoNegatedCheckToConst")
internal val noPositiveCheckToConst = RmlRelation2<V, C>("NoPositiveCheckToConst")
internal val FunctionDefinition = RmlRelation2<M, I>("FunctionDefinition")
internal val specialContextTag2 = RmlRelation1<C>("SpecialContextTag2")
internal val nodeAssignsVarWithValInt = RmlRelation3<K, V, C>("NodeAssignsVarWithValInt")
internal val fieldPointsTo = RmlRelation2<V, C>("FieldPointsTo")
/**
 * reachedUnconditionallyExpr returns this relation unchanged for every (s, k), with no further
 * conditions.
 */
internal val unconditionalReach = RmlRelation2<S, K>("UnconditionalReach")
/**
 * InitValueUsed assigns all of these pairs to ValueUsed once, before the loop runs.
 */
internal val readVar = RmlRelation2<S, V>("ReadVar")
internal val OutgoingPT = RmlRelation4<S, K, V, C>("OutgoingPT")
internal val prepareOutgoingCallPTAll = RmlRelation4<S, K, V, C>("PrepareOutgoingCallPTAll")
internal val dereferencesNull = RmlRelation1<O>("DereferencesNull")
/**
 * Has the same columns as constantParameter but is a distinct input fact.
 */
internal val constantArgument = RmlRelation2<M, N>("ConstantArgument")
/**
 * Has the same columns as constantFunctionResult but is a distinct input fact.
 */
internal val constantReturn = RmlRelation2<M, C>("ConstantReturn")

// Read by ReferenceVariableRule: functions that have a caller, and the calls through which a
// variable eventually takes a value
internal val Caller_ = RmlRelation1<M>("Caller")
internal val EventuallyAssignsCall = RmlRelation4<V, C, O, O>("EventuallyAssignsCall")
