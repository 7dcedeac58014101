package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation5

/**
 * The type parameters fix each relation's arity and column domains. For example, InputMustPT
 * relates an M, an N and a C.
 */
val InputMustPT = RmlRelation3<M, N, C>("InputMustPT")
val AllIntegerConstants = RmlRelation1<C>("AllIntegerConstants")
val MemoryLeakCombinedAll = RmlRelation5<M, M, K, O, O>("MemoryLeakCombinedAll")
