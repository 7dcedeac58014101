/*
 * Declares the input relations of the context-sensitive analyses in one shared object, and builds
 * an ordered list of them. Each relation gets the name of its tuples, and its type arguments give
 * the domains of its columns, one class per domain from this package. The list is written out by
 * hand, so a relation added to the object is not in it until it is also added there.
 */
package com.jetbrains.sourceglider.contextSensitive.input

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation1
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation2
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation3
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation4
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation5

/**
 * The facts the C/C++ front end hands to the context-sensitive analyses, one relation per kind of
 * fact. A relation is named as its tuples are (e.g. "AssignmentFromVar"); the columns are listed
 * in the type arguments.
 */
object GlobalInput {
  /**
   * Each assignment relation has columns S, V and then one more. The domain of that third column
   * follows the word after From in the name: V for Var, C for Constant, and O for Expression, Call
   * and Condition.
   */
  val assignmentFromVar = RmlRelation3<S, V, V>("AssignmentFromVar")
  val assignmentFromConstant = RmlRelation3<S, V, C>("AssignmentFromConstant")
  val assignmentFromExpression = RmlRelation3<S, V, O>("AssignmentFromExpression")
  val assignmentFromCall = RmlRelation3<S, V, O>("AssignmentFromCall")
  val assignmentFromCondition = RmlRelation3<S, V, O>("AssignmentFromCondition")
  /**
   * The only assignment relation with five columns: after S, V, V and O, it ends in a branch
   * outcome (B).
   */
  val assignmentFromLocalReference = RmlRelation5<S, V, V, O, B>("AssignmentFromLocalReference")
  /**
   * Both global assignment relations take a statement, a variable and an object of the code (S, V,
   * O).
   */
  val globalAssignmentFromVar = RmlRelation3<S, V, O>("GlobalAssignmentFromVar")
  val globalAssignmentFromLocalRef = RmlRelation3<S, V, O>("GlobalAssignmentFromLocalRef")
  /**
   * Pairs of a statement and a variable, without a third column.
   */
  val getReferenceExpression = RmlRelation2<S, V>("GetReferenceExpression")
  val declarator = RmlRelation2<S, V>("Declarator")
  /**
   * Unlike Declarator, this relation adds an object of the code (O) after the statement and
   * variable.
   */
  val nonInitializedDeclarator = RmlRelation3<S, V, O>("NonInitializedDeclarator")
  /**
   * Pairs a variable with a constant and has no statement column, so it is not tied to a
   * control-flow node.
   */
  val fieldInitializer = RmlRelation2<V, C>("FieldInitializer")
  /**
   * Every condition relation starts with an object of the code and a branch outcome (O, B). Each
   * Equality relation has a NonEquality twin with the same columns, and the last column's domain
   * follows the word after To: C for Const, V for Var, O for Call.
   */
  val equalityToConstCondition = RmlRelation4<O, B, V, C>("EqualityToConstCondition")
  val nonEqualityToConstCondition = RmlRelation4<O, B, V, C>("NonEqualityToConstCondition")
  val equalityToVarCondition = RmlRelation4<O, B, V, V>("EqualityToVarCondition")
  val nonEqualityToVarCondition = RmlRelation4<O, B, V, V>("NonEqualityToVarCondition")
  val equalityToCallCondition = RmlRelation4<O, B, V, O>("EqualityToCallCondition")
  val nonEqualityToCallCondition = RmlRelation4<O, B, V, O>("NonEqualityToCallCondition")
  /**
   * In the ConstCall pair, the third column is a constant (C) rather than a variable, followed by
   * an object of the code.
   */
  val equalityToConstCallCondition = RmlRelation4<O, B, C, O>("EqualityToConstCallCondition")
  val nonEqualityToConstCallCondition = RmlRelation4<O, B, C, O>("NonEqualityToConstCallCondition")
  /**
   * The comparison relations add a fifth column, a comparison operator (P), after the O, B, V and
   * value columns.
   */
  val comparisonWithConstCondition = RmlRelation5<O, B, V, C, P>("ComparisonWithConstCondition")
  val comparisonWithVarCondition = RmlRelation5<O, B, V, V, P>("ComparisonWithVarCondition")
  /**
   * A conditional jump links two statements through a condition object and a branch outcome. An
   * unconditional jump links just the two statements.
   */
  val conditionalJump = RmlRelation4<S, S, O, B>("ConditionalJump")
  val unconditionalJump = RmlRelation2<S, S>("UnconditionalJump")
  val conditionStatement = RmlRelation2<S, O>("ConditionStatement")
  /**
   * StartStmt and AllocDispatcher are the only relations here with a calling context column (K).
   * StartStmt's columns are M, O, S and K.
   */
  val startStmt = RmlRelation4<M, O, S, K>("StartStmt")
  val exitStmt = RmlRelation2<M, S>("ExitStmt")
  /**
   * These two relations have a single column each.
   */
  val hasErrors = RmlRelation1<O>("HasErrors")
  val globalStmt = RmlRelation1<S>("GlobalStmt")
  val implicitCatch = RmlRelation2<M, S>("ImplicitCatch")
  /**
   * The dereference and array index relations take a statement, a variable or constant, and an
   * object of the code. ArrayVar has no statement column.
   */
  val dereferenceExpression = RmlRelation3<S, V, O>("DereferenceExpression")
  val arrayVarIndexExpr = RmlRelation3<S, V, O>("ArrayVarIndexExpr")
  val arrayConstIndexExpr = RmlRelation3<S, C, O>("ArrayConstIndexExpr")
  val arrayVar = RmlRelation2<V, O>("ArrayVar")
  /**
   * The variable-length form is S, C, V, while the constant-length form pairs two constants (C, C)
   * with no statement.
   */
  val newArrayVarLengthExpr = RmlRelation3<S, C, V>("NewArrayVarLengthExpr")
  val newArrayConstLengthExpr = RmlRelation2<C, C>("NewArrayConstLengthExpr")
  val deleteExpression = RmlRelation3<S, V, O>("DeleteExpression")
  val mallocCall = RmlRelation1<C>("MallocCall")
  /**
   * Each flag on a function is a single-column relation over M.
   */
  val voidFunction = RmlRelation1<M>("VoidFunction")
  val noReturnFunction = RmlRelation1<M>("NoReturnFunction")
  /**
   * Each return relation starts with a statement. The value column's domain follows the name (V
   * and O for Var, C for Const, O for Call and Condition), and ReturnExpressionStmt has only the
   * statement.
   */
  val returnVarStmt = RmlRelation3<S, V, O>("ReturnVarStmt")
  val returnConstStmt = RmlRelation2<S, C>("ReturnConstStmt")
  val returnCallStmt = RmlRelation2<S, O>("ReturnCallStmt")
  val returnConditionStmt = RmlRelation2<S, O>("ReturnConditionStmt")
  val returnExpressionStmt = RmlRelation1<S>("ReturnExpressionStmt")
  /**
   * Both call relations take a statement, a function and the call object (S, M, O).
   */
  val callExpression = RmlRelation3<S, M, O>("CallExpression")
  val callExpressionSameReceiver = RmlRelation3<S, M, O>("CallExpressionSameReceiver")
  /**
   * Each argument relation has columns S, O and the argument position N, then a value column whose
   * domain follows the name. CallExprArgument stops after the position.
   */
  val callVarArgument = RmlRelation4<S, O, N, V>("CallVarArgument")
  val callConstArgument = RmlRelation4<S, O, N, C>("CallConstArgument")
  val callCallArgument = RmlRelation4<S, O, N, O>("CallCallArgument")
  val callConditionArgument = RmlRelation4<S, O, N, O>("CallConditionArgument")
  val callExprArgument = RmlRelation3<S, O, N>("CallExprArgument")
  val externalCall = RmlRelation1<O>("ExternalCall")
  /**
   * The loop relations use control-flow nodes without context (I), not statements in context (S).
   */
  val loopConditionVar = RmlRelation3<I, V, O>("LoopConditionVar")
  val loopConditionGlobalVar = RmlRelation1<I>("LoopConditionGlobalVar")
  val loopConditionEntryNode = RmlRelation2<I, I>("LoopConditionEntryNode")
  val loopNode = RmlRelation2<I, I>("LoopNode")
  val loopWithPostCondition = RmlRelation1<I>("LoopWithPostCondition")
  val integerConstant = RmlRelation1<C>("IntegerConstant")
  /**
   * Pairs a constant with its string literal (C, STR).
   */
  val stringLiteral = RmlRelation2<C, STR>("StringLiteral")
  val read = RmlRelation3<S, V, O>("Read")
  val heapSensitiveConstant = RmlRelation1<C>("HeapSensitiveConstant")
  /**
   * Two constant columns with a calling context (K) between them.
   */
  val allocDispatcher = RmlRelation3<C, K, C>("AllocDispatcher")
  val globalConstant = RmlRelation2<V, C>("GlobalConstant")
  val outerScopeVarUse = RmlRelation1<V>("OuterScopeVarUse")
  val lambdaDefaultCaptureByRef = RmlRelation1<S>("LambdaDefaultCaptureByRef")
  /**
   * These relations mark variables, one V column each, except MemberField, which pairs two
   * variables.
   */
  val memberField = RmlRelation2<V, V>("MemberField")
  val referenceTypeVariable = RmlRelation1<V>("ReferenceTypeVariable")
  /**
   * Columns are a function, an argument position, a variable and an object of the code.
   */
  val parameter = RmlRelation4<M, N, V, O>("Parameter")
  val privateField = RmlRelation1<V>("PrivateField")
  val virtualFunction = RmlRelation1<M>("VirtualFunction")
  val arrayTypeVariable = RmlRelation1<V>("ArrayTypeVariable")
  val constVariable = RmlRelation1<V>("ConstVariable")
  val unsignedIntTypeVariable = RmlRelation1<V>("UnsignedIntTypeVariable")
  val complexTypeVariable = RmlRelation1<V>("ComplexTypeVariable")
  val volatileVariable = RmlRelation1<V>("VolatileVariable")
  /**
   * Both relations have two columns. BoolToInt maps a branch outcome to a constant, and
   * ReversedComparison pairs two comparison operators.
   */
  val boolToInt = RmlRelation2<B, C>("BoolToInt")
  val reversedComparison = RmlRelation2<P, P>("ReversedComparison")
  /**
   * These three relations pair a statement with a variable.
   */
  val writeMemberNotThisReceiver = RmlRelation2<S, V>("WriteMemberNotThisReceiver")
  val endOfScope = RmlRelation2<S, V>("EndOfScope")
  /**
   * The only relation joining the two node domains: a control-flow node without context (I) and a
   * statement in context (S).
   */
  val contextInfo = RmlRelation2<I, S>("ContextInfo")
  val varMutation = RmlRelation2<S, V>("VarMutation")
}

/** Every relation of [GlobalInput], in declaration order. */
val globalInputRelations: List<RmlRelation> = listOf(
  GlobalInput.assignmentFromVar,
  GlobalInput.assignmentFromConstant,
  GlobalInput.assignmentFromExpression,
  GlobalInput.assignmentFromCall,
  GlobalInput.assignmentFromCondition,
  GlobalInput.assignmentFromLocalReference,
  GlobalInput.globalAssignmentFromVar,
  GlobalInput.globalAssignmentFromLocalRef,
  GlobalInput.getReferenceExpression,
  GlobalInput.declarator,
  GlobalInput.nonInitializedDeclarator,
  GlobalInput.fieldInitializer,
  GlobalInput.equalityToConstCondition,
  GlobalInput.nonEqualityToConstCondition,
  GlobalInput.equalityToVarCondition,
  GlobalInput.nonEqualityToVarCondition,
  GlobalInput.equalityToCallCondition,
  GlobalInput.nonEqualityToCallCondition,
  GlobalInput.equalityToConstCallCondition,
  GlobalInput.nonEqualityToConstCallCondition,
  GlobalInput.comparisonWithConstCondition,
  GlobalInput.comparisonWithVarCondition,
  GlobalInput.conditionalJump,
  GlobalInput.unconditionalJump,
  GlobalInput.conditionStatement,
  GlobalInput.startStmt,
  GlobalInput.exitStmt,
  GlobalInput.hasErrors,
  GlobalInput.globalStmt,
  GlobalInput.implicitCatch,
  GlobalInput.dereferenceExpression,
  GlobalInput.arrayVarIndexExpr,
  GlobalInput.arrayConstIndexExpr,
  GlobalInput.arrayVar,
  GlobalInput.newArrayVarLengthExpr,
  GlobalInput.newArrayConstLengthExpr,
  GlobalInput.deleteExpression,
  GlobalInput.mallocCall,
  GlobalInput.voidFunction,
  GlobalInput.noReturnFunction,
  GlobalInput.returnVarStmt,
  GlobalInput.returnConstStmt,
  GlobalInput.returnCallStmt,
  GlobalInput.returnConditionStmt,
  GlobalInput.returnExpressionStmt,
  GlobalInput.callExpression,
  GlobalInput.callExpressionSameReceiver,
  GlobalInput.callVarArgument,
  GlobalInput.callConstArgument,
  GlobalInput.callCallArgument,
  GlobalInput.callConditionArgument,
  GlobalInput.callExprArgument,
  GlobalInput.externalCall,
  GlobalInput.loopConditionVar,
  GlobalInput.loopConditionGlobalVar,
  GlobalInput.loopConditionEntryNode,
  GlobalInput.loopNode,
  GlobalInput.loopWithPostCondition,
  GlobalInput.integerConstant,
  GlobalInput.stringLiteral,
  GlobalInput.read,
  GlobalInput.heapSensitiveConstant,
  GlobalInput.allocDispatcher,
  GlobalInput.globalConstant,
  GlobalInput.outerScopeVarUse,
  GlobalInput.lambdaDefaultCaptureByRef,
  GlobalInput.memberField,
  GlobalInput.referenceTypeVariable,
  GlobalInput.parameter,
  GlobalInput.privateField,
  GlobalInput.virtualFunction,
  GlobalInput.arrayTypeVariable,
  GlobalInput.constVariable,
  GlobalInput.unsignedIntTypeVariable,
  GlobalInput.complexTypeVariable,
  GlobalInput.volatileVariable,
  GlobalInput.boolToInt,
  GlobalInput.reversedComparison,
  GlobalInput.writeMemberNotThisReceiver,
  GlobalInput.endOfScope,
  GlobalInput.contextInfo,
  GlobalInput.varMutation
)
