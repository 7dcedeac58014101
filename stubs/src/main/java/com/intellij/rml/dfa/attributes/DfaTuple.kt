// Stand-in for the host platform's RML data-flow engine: one tuple of a relation, as the front end reports it.
package com.intellij.rml.dfa.attributes

class DfaTuple(val relation: String, val attributes: List<Attribute>) {
  override fun toString(): String = "$relation(${attributes.joinToString()})"
}
