// Stand-in for the host platform's RML data-flow engine: the input relations its front ends fill.
package com.intellij.rml.dfa.analyzes.input

import com.intellij.rml.dfa.rml.dsl.lang.RelationSet
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4

/** Per-function input relations. */
object InputRelations : RelationSet() {
  val curFunction: RmlRelation1<M> = createRelation1("CurFunction")
  val startStmt: RmlRelation2<M, S> = createRelation2("StartStmt")
  val exitStmt: RmlRelation2<M, S> = createRelation2("ExitStmt")
  val callExpression: RmlRelation3<S, M, O> = createRelation3("CallExpression")
  val unknownCall: RmlRelation2<S, O> = createRelation2("UnknownCall")
  val assignmentFromCall: RmlRelation3<S, V, O> = createRelation3("AssignmentFromCall")
  val assignmentFromConstant: RmlRelation3<S, V, C> = createRelation3("AssignmentFromConstant")
  val declarator: RmlRelation3<S, V, O> = createRelation3("Declarator")
  val tempVariable: RmlRelation1<V> = createRelation1("TempVariable")
  val parameter: RmlRelation2<M, V> = createRelation2("Parameter")
  val read: RmlRelation3<S, V, O> = createRelation3("Read")
  val write: RmlRelation3<S, V, O> = createRelation3("Write")
  val load: RmlRelation3<S, V, F> = createRelation3("Load")
  val returnVarStmt: RmlRelation3<S, O, V> = createRelation3("ReturnVarStmt")
  val returnConstStmt: RmlRelation3<S, O, C> = createRelation3("ReturnConstStmt")
  val returnExpressionStmt: RmlRelation2<S, O> = createRelation2("ReturnExpressionStmt")
  val storeVar: RmlRelation4<S, V, F, V> = createRelation4("StoreVar")
  val storeConst: RmlRelation4<S, V, F, C> = createRelation4("StoreConst")
  val storeExpr: RmlRelation3<S, V, F> = createRelation3("StoreExpr")
  val uncontrolledVarStmt: RmlRelation2<S, V> = createRelation2("UncontrolledVarStmt")
  val uncontrolledFieldStmt: RmlRelation3<S, V, F> = createRelation3("UncontrolledFieldStmt")
  val unsafeVariable: RmlRelation1<V> = createRelation1("UnsafeVariable")
  val varInvalidationStmt: RmlRelation2<S, V> = createRelation2("VarInvalidationStmt")
  val varDereference: RmlRelation3<S, V, O> = createRelation3("VarDereference")
  val integerConstant: RmlRelation1<C> = createRelation1("IntegerConstant")
  val newArrayConstLengthExpr: RmlRelation3<S, C, C> = createRelation3("NewArrayConstLengthExpr")
}

/** Input relations over the whole program. */
object InputRelationsGlobal : RelationSet() {
  val privateFunction: RmlRelation1<M> = createRelation1("PrivateFunction")
  val privateGlobalVar: RmlRelation1<V> = createRelation1("PrivateGlobalVar")
  val staticInitializerFunction: RmlRelation1<M> = createRelation1("StaticInitializerFunction")
  val parameter: RmlRelation3<M, N, V> = createRelation3("Parameter")
  val globalVar: RmlRelation1<V> = createRelation1("GlobalVar")
  val field: RmlRelation2<F, R> = createRelation2("Field")
}

/** Relations the engine fills itself. */
object InputRelationsPredefined : RelationSet() {
  val placeholderValue: RmlRelation2<N, C> = createRelation2("PlaceholderValue")
  val unknownField: RmlRelation1<F> = createRelation1("UnknownField")
}
