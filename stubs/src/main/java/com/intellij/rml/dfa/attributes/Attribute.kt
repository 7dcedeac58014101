// Stand-in for the host platform's RML data-flow engine: attribute (a named value of a relation column).
package com.intellij.rml.dfa.attributes

data class Attribute(val key: String?) {
  override fun toString(): String = key ?: ""
}
