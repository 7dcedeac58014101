// Stand-in for the host platform's Gaps: the gaps around a cell of the UI DSL (older form of UnscaledGaps).
package com.intellij.ui.dsl.gridLayout

data class Gaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0)
