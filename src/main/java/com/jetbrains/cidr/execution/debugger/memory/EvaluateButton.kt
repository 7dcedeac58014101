package com.jetbrains.cidr.execution.debugger.memory

import javax.swing.JButton

/**
 * The go-to-address button; while it cannot be enabled (an evaluation runs) it stays disabled whatever is asked.
 */
class EvaluateButton(text: String) : JButton(text) {
  private var canBeEnabled = true

  fun setCanBeEnabled(canBeEnabled: Boolean) {
    this.canBeEnabled = canBeEnabled
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled && canBeEnabled)
  }
}
