// Stand-in for the host profiler's DTraceConfigurable: the DTrace settings page (no fields here).
package com.intellij.profiler.dtrace

import com.intellij.openapi.options.Configurable
import javax.swing.JComponent
import javax.swing.JPanel

class DTraceConfigurable(val settings: SimpleProfilerSettingsState) : Configurable {
  override fun getDisplayName(): String = "DTrace"

  override fun createComponent(): JComponent = JPanel()

  override fun isModified(): Boolean = false

  override fun apply() {
  }
}
