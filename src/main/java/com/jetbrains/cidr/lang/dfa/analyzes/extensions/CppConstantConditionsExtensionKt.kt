/*
 * Declares two one-column relations over O, both created through the shared RmlRelationFactory
 * instance and registered under their own names.
 */
@file:JvmName("CppConstantConditionsExtensionKt")

package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

/**
 * Paired with AlwaysFalseWhenReachedCondition below, and it has the same single O column.
 */
val AlwaysTrueWhenReachedCondition: RmlRelation1<O> = RmlRelationFactory.getInstance().createRelation1("AlwaysTrueWhenReachedCondition", O::class)
val AlwaysFalseWhenReachedCondition: RmlRelation1<O> = RmlRelationFactory.getInstance().createRelation1("AlwaysFalseWhenReachedCondition", O::class)
