// Stand-in for the DFA engine's attribute model: a source location, an attribute of a DFA tuple with its location, and a tuple.
package com.intellij.rml.dfa.atttributes

data class Location(
  val path: String,
  val offset1: Int,
  val offset2: Int,
  val lineNo: Int,
  val colNo: Int,
  val mode: String?,
)

data class Attribute(val text: String, val location: Location?, val presentableText: String)

data class DFATuple(val relation: String, val function: Attribute?, val attributes: List<Attribute>)
