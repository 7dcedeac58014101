// Stand-in for the sourceglider data-flow engine's DFATuple: one tuple of a relation, its attributes as text.
package com.jetbrains.sourceglider.contextSensitive

data class DFATuple(val relation: String, val attributes: List<String>)
