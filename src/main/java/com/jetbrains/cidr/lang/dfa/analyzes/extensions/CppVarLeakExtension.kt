/*
 * Declares two public two-column relations, each created by the shared RmlRelationFactory instance
 * under a string name, with its column classes passed explicitly.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

public val uncontrolledGlobal: RmlRelation2<M, V> = RmlRelationFactory.getInstance().createRelation2("UncontrolledGlobal", M::class, V::class)
/**
 * CppVarLeakExtensionProgram2_7 derives possible values for a private field only when this
 * relation has at least one row for that field.
 */
public val privateFieldPT: RmlRelation2<F, C> = RmlRelationFactory.getInstance().createRelation2("PrivateFieldPT", F::class, C::class)
