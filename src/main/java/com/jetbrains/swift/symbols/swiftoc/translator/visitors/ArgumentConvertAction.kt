/*
 * Wraps the conversion of one argument expression as a no-argument function; invoking it passes
 * that argument to the visitor's convertArgument.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.swift.symbols.swiftoc.translator.ParenthesizedArgumentList

private class ArgumentConvertAction(
  private val argument: OCExpression,
  private val visitor: ExpressionVisitor,
  private val swiftArgumentList: ParenthesizedArgumentList,
  private val swiftArguments: List<*>
) : () -> Unit {

  override fun invoke() {
    visitor.convertArgument(argument)
  }
}
