@file:JvmName("CppDeletedMemoryExtensionKt")

package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

/**
 * Column order is C, O, M, unlike arrayLength, which starts with M.
 */
val allMemoryAllocations: RmlRelation3<C, O, M> = RmlRelationFactory.getInstance().createRelation3("AllMemoryAllocations", C::class, O::class, M::class)
