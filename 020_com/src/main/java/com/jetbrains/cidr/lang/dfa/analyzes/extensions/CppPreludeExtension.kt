package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2

val UnsafeType = RmlRelation1<T>("UnsafeType")

/**
 * Columns are ordered as the type arguments: an F, then a C.
 */
val ConstFieldValue = RmlRelation2<F, C>("ConstFieldValue")

val VarType = RmlRelation2<V, T>("VarType")

val GlobalIntegerConstant = RmlRelation1<C>("GlobalIntegerConstant")

/**
 * Single-column relation over C, like GlobalIntegerConstant.
 */
val AllMallocCalls = RmlRelation1<C>("AllMallocCalls")
