package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

/**
 * Argument order is O, C, M; Program9 passes some in the C or M slot to project that argument
 * away.
 */
val ArrayIndexOutOfBounds: RmlRelation3<O, C, M> = RmlRelationFactory.getInstance()
  .createRelation3("ArrayIndexOutOfBounds", O::class, C::class, M::class)
val ArraySomeIndexOutOfBounds: RmlRelation2<O, M> = RmlRelationFactory.getInstance()
  .createRelation2("ArraySomeIndexOutOfBounds", O::class, M::class)
