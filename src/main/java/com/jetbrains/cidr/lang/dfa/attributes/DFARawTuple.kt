package com.jetbrains.cidr.lang.dfa.attributes

/**
 * One DFA tuple as clangd reports it: the relation, the function text (empty when there is none)
 * and the attribute texts, each of which may name a source location.
 */
data class DFARawTuple(
  val relation: String,
  val function: String,
  val attributes: List<String>,
)
