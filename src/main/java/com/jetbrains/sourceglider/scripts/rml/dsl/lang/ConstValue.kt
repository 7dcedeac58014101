package com.jetbrains.sourceglider.scripts.rml.dsl.lang

import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlArgument

/** A constant attribute value, e.g. "0", "+inf" or "unknown const". */
class ConstValue(val value: String) : RmlArgument() {
  override fun toString(): String = "\"$value\""
}

/** Boolean option values are stored as integers. */
fun Boolean.toInt(): Int = if (this) 1 else 0
