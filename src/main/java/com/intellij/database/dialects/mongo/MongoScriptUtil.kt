/*
 * Wraps whatever an action writes into a DdlBuilder in braces, parentheses or brackets. The brace
 * and bracket forms deepen indentation by two spaces while the action runs and restore it
 * afterwards.
 */
package com.intellij.database.dialects.mongo

import com.intellij.database.util.DdlBuilder

fun DdlBuilder.inCurly(output: Boolean = true, newLines: Boolean = false, action: () -> Unit): DdlBuilder {
  with(this) {
    val oldIndent = indent
    // With output false, the action runs with no delimiters and unchanged indentation; a null
    // indent makes the nested prefix just two spaces.
    if (output) {
      symbol("{")
      indent("${oldIndent ?: ""}  ")
      if (newLines) newLine()
    }
    action()
    if (output) {
      indent(oldIndent)
      if (newLines) newLine()
      symbol("}")
    }
  }
  return this
}

fun DdlBuilder.inParenth(action: () -> Unit): DdlBuilder {
  with(this) {
    symbol("(")
    action()
    // Unlike the other wrappers, this one adds no indentation and no line breaks.
    return symbol(")")
  }
}

fun DdlBuilder.inBrackets(output: Boolean = true, newLines: Boolean = false, action: () -> Unit): DdlBuilder {
  with(this) {
    val oldIndent = indent
    if (output) {
      symbol("[")
      indent("${oldIndent ?: ""}  ")
      if (newLines) newLine()
    }
    action()
    if (output) {
      indent(oldIndent)
      if (newLines) newLine()
      symbol("]")
    }
  }
  return this
}
