// Stand-in for the host platform's MouseButton: which mouse button an event is of.
package com.intellij.codeInsight.hints.presentation

import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

enum class MouseButton {
  Left, Middle, Right
}

val MouseEvent.mouseButton: MouseButton?
  get() = when {
    SwingUtilities.isLeftMouseButton(this) -> MouseButton.Left
    SwingUtilities.isMiddleMouseButton(this) -> MouseButton.Middle
    SwingUtilities.isRightMouseButton(this) -> MouseButton.Right
    else -> null
  }
