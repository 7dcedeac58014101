// Stand-in for the host platform's RML data-flow engine: its predefined constants.
@file:JvmName("RmlKt")
package com.intellij.rml.dfa.rml

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.RmlDomainValue
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.rml.dsl.ast.RmlArgument
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

object DfaConstants {
  val trueValue: Attribute = Attribute("true")
  val falseValue: Attribute = Attribute("false")
  val unknownValue: Attribute = Attribute("\$unknown")
  val nullValue: Attribute = Attribute("\$null")
  val positiveInf: Attribute = Attribute("+inf")
  val negativeInf: Attribute = Attribute("-inf")
  /** The context bit that tells whether inputs may alias. */
  val aliasingContext: Attribute = Attribute("\$aliasing")
  /** The function that stands for the file level (globals). */
  val globalFunction: Attribute = Attribute("\$global")

  fun placeholder(index: Int): Attribute = Attribute("placeholder\$$index")
}

/** The constant that stands for any value the analysis cannot know. */
val unknownConst: C
  @JvmName("unknownConstant") get() = RmlDomainValue(RmlArgument.Constant(DfaConstants.unknownValue.key, C::class))

fun getUnknownConst(): C = unknownConst

/** The unknown constant, as seen from a rule's builder. */
fun getUnknownConst(@Suppress("UNUSED_PARAMETER") builder: ExpressionBuilder): C = unknownConst

/** The null pointer constant. */
val nullPointer: C get() = RmlDomainValue(RmlArgument.Constant(DfaConstants.nullValue.key, C::class))

fun isGlobalFunction(function: Attribute): Boolean = function == DfaConstants.globalFunction
