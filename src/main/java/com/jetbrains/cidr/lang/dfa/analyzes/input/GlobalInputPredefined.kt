/*
 * Groups predefined relations in one RelationSet object: one two-column relation and six
 * single-column relations. Each is created through createRelation1 or createRelation2 under a
 * fixed string name, and its column types are given as type arguments.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.input

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.RelationSet
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2

/**
 * Because this is a Kotlin object, these relations are created once, when GlobalInputPredefined is
 * first accessed.
 */
public object GlobalInputPredefined : RelationSet() {
    public val boolToInt: RmlRelation2<B, C> = createRelation2<B, C>("BoolToInt")
    public val arrayLengthField: RmlRelation1<F> = createRelation1<F>("ArrayLengthField")
    public val memoryDeletedField: RmlRelation1<F> = createRelation1<F>("MemoryDeletedField")
    public val unknownConstant: RmlRelation1<C> = createRelation1<C>("UnknownConstant")
    public val contentsField: RmlRelation1<F> = createRelation1<F>("ContentsField")
    public val notInitializedConstant: RmlRelation1<C> = createRelation1<C>("NotInitializedConstant")
    public val thisVar: RmlRelation1<V> = createRelation1<V>("ThisVar")
}
