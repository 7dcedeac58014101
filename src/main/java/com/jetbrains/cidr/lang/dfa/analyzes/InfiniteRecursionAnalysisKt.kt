/*
 * Holds the infiniteRecursion relation over O at package level, where InfiniteRecursionAnalysis
 * assigns it as its final result.
 */
@file:JvmName("InfiniteRecursionAnalysisKt")

package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

internal val infiniteRecursion: RmlRelation1<O> = RmlRelationFactory.getInstance().createRelation1("InfiniteRecursion", O::class)
