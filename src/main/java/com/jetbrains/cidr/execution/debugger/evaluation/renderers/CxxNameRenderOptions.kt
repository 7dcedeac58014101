package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import java.awt.Font

/**
 * How a C++ name is rendered: a space between closing angle brackets (`A<B<int> >`), single angle quotation marks
 * where the given font shows them, and template argument lists nested deeper than [templateArgumentsFoldingDepth]
 * folded into an ellipsis.
 */
data class CxxNameRenderOptions(
  val addSpaceBetweenAngleBrackets: Boolean = true,
  val useAlternativePunctuationSymbolsForFont: Font? = null,
  val templateArgumentsFoldingDepth: Int = Int.MAX_VALUE,
) {
  companion object {
    @JvmField
    val DEFAULT = CxxNameRenderOptions()
  }
}
