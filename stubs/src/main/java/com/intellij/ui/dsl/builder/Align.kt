// Stand-in for the host platform's UI DSL alignments (Align, AlignX, AlignY).
package com.intellij.ui.dsl.builder

/**
 * FILL and CENTER each pair the matching horizontal and vertical alignment.
 */
sealed interface Align {
  companion object {
    @JvmField
    val FILL: Align = AlignBoth(AlignX.FILL, AlignY.FILL)

    @JvmField
    val CENTER: Align = AlignBoth(AlignX.CENTER, AlignY.CENTER)
  }
}

data class AlignBoth(val x: AlignX, val y: AlignY) : Align

sealed interface AlignX : Align {
  object LEFT : AlignX
  object CENTER : AlignX
  object RIGHT : AlignX
  object FILL : AlignX
}

sealed interface AlignY : Align {
  object TOP : AlignY
  object CENTER : AlignY
  object BOTTOM : AlignY
  object FILL : AlignY
}
