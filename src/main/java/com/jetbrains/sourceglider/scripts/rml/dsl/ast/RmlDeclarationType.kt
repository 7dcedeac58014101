package com.jetbrains.sourceglider.scripts.rml.dsl.ast

/** The block of an RML program a relation is declared in. */
enum class RmlDeclarationType {
  INPUT,
  OUTPUT,
  TEMP
}
