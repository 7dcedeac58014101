// Stand-in for the host platform's RML data-flow engine: the column domains of its input relations.
package com.intellij.rml.dfa.analyzes.input

import com.intellij.rml.dfa.rml.dsl.ast.RmlArgument

/** A value standing in a relation column: a bound variable, a constant or the wildcard. */
interface RmlValue {
  val argument: RmlArgument
}

/** constant */
interface C : RmlValue
/** method (function) */
interface M : RmlValue
/** context */
interface K : RmlValue
/** variable */
interface V : RmlValue
/** operation (expression) */
interface O : RmlValue
/** statement */
interface S : RmlValue
/** boolean */
interface B : RmlValue
/** type */
interface T : RmlValue
/** number (placeholder index) */
interface N : RmlValue
/** field */
interface F : RmlValue
/** record */
interface R : RmlValue
/** predicate (comparison operator) */
interface P : RmlValue
/** CFG node */
interface I : RmlValue
/** string */
interface STR : RmlValue

/** Any value: it may stand in a column of each domain. */
open class RmlDomainValue(override val argument: RmlArgument) : C, M, K, V, O, S, B, T, N, F, R, P, I, STR {
  override fun toString(): String = argument.toString()
}
