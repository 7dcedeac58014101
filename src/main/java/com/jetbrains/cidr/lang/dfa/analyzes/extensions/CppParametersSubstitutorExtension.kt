/*
 * Declares four named relations for later analyses: two three-column ones pairing O and M with V
 * or F, and two two-column ones over O and M.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3

val DeletedPointerUsage = RmlRelation3<O, V, M>("DeletedPointerUsage")

val DeletedFieldUsage = RmlRelation3<O, F, M>("DeletedFieldUsage")

val MemoryLeak = RmlRelation2<O, M>("MemoryLeak")

val LeakedMemoryAllocation = RmlRelation2<O, M>("LeakedMemoryAllocation")
