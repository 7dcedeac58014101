package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.ui.SimpleColoredComponent
import java.awt.Dimension

/** A status line of a toolchain settings row; it may shrink to nothing, so long text never widens the panel. */
fun createStatusField(): SimpleColoredComponent {
  return object : SimpleColoredComponent() {
    override fun getMinimumSize(): Dimension {
      val minimumSize = super.getMinimumSize()
      minimumSize.width = 0
      return minimumSize
    }
  }
}
