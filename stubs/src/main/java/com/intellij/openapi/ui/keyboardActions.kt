// Stand-in for the host platform's keyboard action helper: binds key strokes of a focused component to an action.
package com.intellij.openapi.ui

import java.awt.event.ActionEvent
import javax.swing.JComponent
import javax.swing.KeyStroke

fun JComponent.addKeyboardAction(vararg keyStrokes: KeyStroke, action: (ActionEvent) -> Unit) {
  for (keyStroke in keyStrokes) {
    registerKeyboardAction({ action(it) }, keyStroke, JComponent.WHEN_FOCUSED)
  }
}
