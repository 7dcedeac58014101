// Stand-in for the host platform's UnscaledGaps: the gaps around a cell of the UI DSL.
package com.intellij.ui.dsl.gridLayout

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0) {
  companion object {
    @JvmField
    val EMPTY = UnscaledGaps()
  }
}

/** An empty border as wide as the gaps. */
fun UnscaledGaps.toJBEmptyBorder(): com.intellij.util.ui.JBEmptyBorder = com.intellij.util.ui.JBEmptyBorder(top, left, bottom, right)
