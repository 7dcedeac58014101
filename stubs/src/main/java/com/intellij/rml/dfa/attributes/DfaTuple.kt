// Stand-in for the host platform's RML data-flow engine: one tuple of a relation, as the front end reports it.
package com.intellij.rml.dfa.attributes

/** [function] is the function the tuple belongs to; null for a file-level tuple. */
class DfaTuple(val relation: String, val attributes: List<Attribute>, val function: Attribute? = null) {
  override fun toString(): String = "$relation(${attributes.joinToString()})"
}
