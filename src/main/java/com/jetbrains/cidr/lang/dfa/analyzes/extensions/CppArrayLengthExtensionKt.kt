/*
 * Declares the ArrayLength relation that CppArrayLengthExtension fills in its finish program and
 * reads back at a function's start statement.
 */
@file:JvmName("CppArrayLengthExtensionKt")

package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

/**
 * A row (m, alloc, size) says that in function m the allocation alloc has length size.
 */
val arrayLength: RmlRelation3<M, C, C> = RmlRelationFactory.getInstance().createRelation3("ArrayLength", M::class, C::class, C::class)
