/*
 * Holds shared dataflow Attribute constants for virtual variables, whose names start with a dollar
 * sign, plus a dollar-prefixed macro suffix string.
 */
package com.jetbrains.cidr.lang.dfa.attributes

import com.intellij.rml.dfa.attributes.Attribute

object OCDFAConstants {
  // virtual variables
  val thisVar: Attribute = Attribute("\$this")
  val contents: Attribute = Attribute("\$contents")
  val length: Attribute = Attribute("\$length")
  val deleted: Attribute = Attribute("\$deleted")
  val localRefToTempObj: Attribute = Attribute("\$localRefToTempObj")
  val empty: Attribute = Attribute("")

  val macroSuffix: String = "\$macro"
}
