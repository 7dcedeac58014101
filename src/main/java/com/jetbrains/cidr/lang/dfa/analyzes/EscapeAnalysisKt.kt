/*
 * Declares package-level relations for escape analysis, each created through the
 * RmlRelationFactory instance and exposed to Java under the EscapeAnalysisKt class name.
 */
@file:JvmName("EscapeAnalysisKt")

package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

/**
 * Binary relation pairing an O with a V; the next two declarations share this shape but use
 * different relation names.
 */
internal val invalidatedPointerUsage: RmlRelation2<O, V> = RmlRelationFactory.getInstance().createRelation2("InvalidatedPointerUsage", O::class, V::class)
internal val outOfScopePointerUsage: RmlRelation2<O, V> = RmlRelationFactory.getInstance().createRelation2("OutOfScopePointerUsage", O::class, V::class)
internal val escapedVarLocalReference: RmlRelation2<O, V> = RmlRelationFactory.getInstance().createRelation2("EscapedVarLocalReference", O::class, V::class)
/**
 * Unary relation over O alone, unlike the three pairs above.
 */
internal val escapedObjectLocalReference: RmlRelation1<O> = RmlRelationFactory.getInstance().createRelation1("EscapedObjectLocalReference", O::class)
