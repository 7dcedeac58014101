@file:JvmName("MemoryAllocationAnalysisKt")

package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation5
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

/**
 * Memory leaks found by the memory allocation analysis, in the column order the summary copy
 * memoryLeakCombinedAll keeps: M, M, K, O, O.
 */
val memoryLeakCombined: RmlRelation5<M, M, K, O, O> =
  RmlRelationFactory.getInstance().createRelation5("MemoryLeakCombined", M::class, M::class, K::class, O::class, O::class)
