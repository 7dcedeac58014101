package com.jetbrains.cidr.lang.dfa

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.attributes.DfaTuple
import com.intellij.rml.dfa.ir.IrLocation
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.daemon.clang.clangd.retrieveLocation
import com.jetbrains.cidr.lang.dfa.attributes.DFARawTuple

/**
 * Turns the tuples clangd sent into engine tuples, and finds the source range of each attribute
 * (function or column) whose text names a place in a project file. An empty function text marks
 * a file-level tuple. Equal texts give one attribute, whose place is looked up once.
 */
fun parseDFATuples(tuples: List<DFARawTuple>, urlConverter: ClangUrlConverter?): Pair<List<DfaTuple>, Map<Attribute, IrLocation>> {
  val locations = HashMap<Attribute, IrLocation>()
  val attributes = HashMap<String, Attribute>()
  fun attribute(text: String): Attribute = attributes.getOrPut(text) {
    Attribute(text).also { attribute ->
      retrieveLocation(text, urlConverter)?.let { locations[attribute] = IrLocation(it.offset1, it.offset2, it.path) }
    }
  }
  val parsed = tuples.map { raw ->
    DfaTuple(raw.relation, raw.attributes.map(::attribute), if (raw.function.isEmpty()) null else attribute(raw.function))
  }
  return parsed to locations
}
