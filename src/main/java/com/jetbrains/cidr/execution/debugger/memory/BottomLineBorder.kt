package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.ui.JBColor
import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import javax.swing.border.Border

/**
 * A one-pixel line along the bottom that leaves out its first [setNoLineWidth] pixels (the gutter part).
 */
class BottomLineBorder : Border {
  private var noLineWidth = 0

  fun setNoLineWidth(width: Int) {
    noLineWidth = width
  }

  override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
    g.color = JBColor.border()
    g.drawLine(x + noLineWidth, y + height - 1, x + width - 1, y + height - 1)
  }

  override fun getBorderInsets(c: Component): Insets = Insets(0, 0, 1, 0)

  override fun isBorderOpaque(): Boolean = true
}
