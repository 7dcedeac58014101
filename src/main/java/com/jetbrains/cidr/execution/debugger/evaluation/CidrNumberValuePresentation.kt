package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.xdebugger.frame.presentation.XValuePresentation

/**
 * The presentation of a number value: the text shown, and the plain number it stands for (without
 * the character or enum name a debugger may add), which is what gets parsed.
 */
class CidrNumberValuePresentation(private val value: String, val numberText: String, private val type: String?) : XValuePresentation() {
  override fun getType(): String? = type

  override fun renderValue(renderer: XValuePresentation.XValueTextRenderer) {
    renderer.renderNumericValue(value)
  }
}
