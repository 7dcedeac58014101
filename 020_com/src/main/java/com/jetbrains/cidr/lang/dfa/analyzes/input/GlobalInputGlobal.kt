package com.jetbrains.cidr.lang.dfa.analyzes.input

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.RelationSet
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3

/**
 * Each property is created once, when this object is first accessed, and the set is shared by
 * every later use.
 */
object GlobalInputGlobal : RelationSet() {
  /**
   * Each string name is spelled exactly as its property, so a rename should change both.
   */
  val GlobalVarType: RmlRelation2<V, T> = createRelation2<V, T>("GlobalVarType")
  val PrivateGlobalVar: RmlRelation1<V> = createRelation1<V>("PrivateGlobalVar")
  val FunctionPointerUse: RmlRelation1<M> = createRelation1<M>("FunctionPointerUse")
  /**
   * Both columns share type M, so the compiler cannot catch swapped arguments; keep the order the
   * same wherever facts are added.
   */
  val CallGraph: RmlRelation2<M, M> = createRelation2<M, M>("CallGraph")
  val GlobalFunction: RmlRelation1<M> = createRelation1<M>("GlobalFunction")
  val Union: RmlRelation1<R> = createRelation1<R>("Union")
  /**
   * This is the only three-column relation here, and its order is F, then R, then T.
   */
  val FieldType: RmlRelation3<F, R, T> = createRelation3<F, R, T>("FieldType")
  val ClassWithOutsideFunctions: RmlRelation1<R> = createRelation1<R>("ClassWithOutsideFunctions")
  val PrivateField: RmlRelation1<F> = createRelation1<F>("PrivateField")
  val ConstField: RmlRelation1<F> = createRelation1<F>("ConstField")
  val FieldInitializer: RmlRelation2<F, C> = createRelation2<F, C>("FieldInitializer")
  val FieldDefaultInit: RmlRelation1<F> = createRelation1<F>("FieldDefaultInit")
  val GlobalInitializer: RmlRelation2<V, C> = createRelation2<V, C>("GlobalInitializer")
  val RecordMethod: RmlRelation2<M, R> = createRelation2<M, R>("RecordMethod")
  val VirtualMethod: RmlRelation1<M> = createRelation1<M>("VirtualMethod")
  val Destructor: RmlRelation1<M> = createRelation1<M>("Destructor")
  val FunctionReturnType: RmlRelation2<M, T> = createRelation2<M, T>("FunctionReturnType")
  val VoidFunction: RmlRelation1<M> = createRelation1<M>("VoidFunction")
  val ImplicitFunction: RmlRelation1<M> = createRelation1<M>("ImplicitFunction")
  /**
   * Like CallGraph, both columns are M, so argument order is not type-checked.
   */
  val FunctionRedeclaration: RmlRelation2<M, M> = createRelation2<M, M>("FunctionRedeclaration")
  val PrivateFunctionRaw: RmlRelation1<M> = createRelation1<M>("PrivateFunctionRaw")
  val ConstType: RmlRelation1<T> = createRelation1<T>("ConstType")
  val VolatileType: RmlRelation1<T> = createRelation1<T>("VolatileType")
  val ArrayType: RmlRelation1<T> = createRelation1<T>("ArrayType")
  val PointerType: RmlRelation1<T> = createRelation1<T>("PointerType")
  val ReferenceType: RmlRelation1<T> = createRelation1<T>("ReferenceType")
  val ComplexType: RmlRelation1<T> = createRelation1<T>("ComplexType")
  val UnsignedIntType: RmlRelation1<T> = createRelation1<T>("UnsignedIntType")
  val RecordType: RmlRelation2<T, R> = createRelation2<T, R>("RecordType")
}
