/*
 * Declares a singleton RelationSet that holds a fixed list of named relations, each created once
 * by createRelation1, createRelation2 or createRelation3 to match its column count. The type
 * arguments fix each column's element kind and order. All relations are built in declaration order
 * the first time the object is accessed, as Kotlin object initialization does.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.input

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.RelationSet
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3

object GlobalInputGlobal : RelationSet() {
  /**
   * Each string name is spelled as its property with an upper-case first letter, so a rename should change both.
   */
  val globalVarType: RmlRelation2<V, T> = createRelation2<V, T>("GlobalVarType")
  val privateGlobalVar: RmlRelation1<V> = createRelation1<V>("PrivateGlobalVar")
  val functionPointerUse: RmlRelation1<M> = createRelation1<M>("FunctionPointerUse")
  /**
   * Both columns are M, so swapping the arguments still compiles and only the column order tells
   * caller from callee.
   */
  val callGraph: RmlRelation2<M, M> = createRelation2<M, M>("CallGraph")
  val globalFunction: RmlRelation1<M> = createRelation1<M>("GlobalFunction")
  val union: RmlRelation1<R> = createRelation1<R>("Union")
  /**
   * Columns are ordered F, R, T, so a field row also names a record R and a type T.
   */
  val fieldType: RmlRelation3<F, R, T> = createRelation3<F, R, T>("FieldType")
  val classWithOutsideFunctions: RmlRelation1<R> = createRelation1<R>("ClassWithOutsideFunctions")
  val privateField: RmlRelation1<F> = createRelation1<F>("PrivateField")
  val constField: RmlRelation1<F> = createRelation1<F>("ConstField")
  val fieldInitializer: RmlRelation2<F, C> = createRelation2<F, C>("FieldInitializer")
  val fieldDefaultInit: RmlRelation1<F> = createRelation1<F>("FieldDefaultInit")
  val globalInitializer: RmlRelation2<V, C> = createRelation2<V, C>("GlobalInitializer")
  val recordMethod: RmlRelation2<M, R> = createRelation2<M, R>("RecordMethod")
  val virtualMethod: RmlRelation1<M> = createRelation1<M>("VirtualMethod")
  val destructor: RmlRelation1<M> = createRelation1<M>("Destructor")
  val functionReturnType: RmlRelation2<M, T> = createRelation2<M, T>("FunctionReturnType")
  val voidFunction: RmlRelation1<M> = createRelation1<M>("VoidFunction")
  val implicitFunction: RmlRelation1<M> = createRelation1<M>("ImplicitFunction")
  /** The input (placeholder number) that stands for the this parameter of a method. */
  val thisParameter: RmlRelation2<M, N> = createRelation2<M, N>("ThisParameter")
  /**
   * Like callGraph, this pairs two M values and gives no compile-time check on which side is
   * which.
   */
  val functionRedeclaration: RmlRelation2<M, M> = createRelation2<M, M>("FunctionRedeclaration")
  /**
   * Unlike privateGlobalVarRaw, this raw relation has no unsuffixed counterpart among these
   * declarations.
   */
  val privateFunctionRaw: RmlRelation1<M> = createRelation1<M>("PrivateFunctionRaw")
  val constType: RmlRelation1<T> = createRelation1<T>("ConstType")
  val volatileType: RmlRelation1<T> = createRelation1<T>("VolatileType")
  val arrayType: RmlRelation1<T> = createRelation1<T>("ArrayType")
  val pointerType: RmlRelation1<T> = createRelation1<T>("PointerType")
  val referenceType: RmlRelation1<T> = createRelation1<T>("ReferenceType")
  val complexType: RmlRelation1<T> = createRelation1<T>("ComplexType")
  val unsignedIntType: RmlRelation1<T> = createRelation1<T>("UnsignedIntType")
  /**
   * Its R column is the same element kind used by union, fieldType and recordMethod, which lets
   * rows be matched across those relations.
   */
  val recordType: RmlRelation2<T, R> = createRelation2<T, R>("RecordType")
  /**
   * The C++ forms of globalVarType, functionReturnType and fieldType, and the private globals
   * before the input analysis filters them.
   */
  val globalVarTypeCpp: RmlRelation2<V, T> = createRelation2<V, T>("GlobalVarTypeCpp")
  val functionReturnTypeCpp: RmlRelation2<M, T> = createRelation2<M, T>("FunctionReturnTypeCpp")
  /**
   * Keeps the F, R, T column order of fieldType, so rows of the two relations line up column by
   * column.
   */
  val fieldTypeCpp: RmlRelation3<F, R, T> = createRelation3<F, R, T>("FieldTypeCpp")
  val privateGlobalVarRaw: RmlRelation1<V> = createRelation1<V>("PrivateGlobalVarRaw")
}
