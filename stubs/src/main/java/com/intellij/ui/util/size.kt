// Stand-in for the host platform's component size helpers (com.intellij.ui.util).
package com.intellij.ui.util

import java.awt.Dimension
import javax.swing.JComponent

fun JComponent.setPreferredHeight(height: Int) {
  preferredSize = Dimension(preferredSize.width, height)
}

/** The left and right insets together. */
val java.awt.Insets.width: Int
  get() = left + right
