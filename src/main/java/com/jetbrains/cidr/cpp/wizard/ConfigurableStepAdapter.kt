/*
 * Wraps a settings configurable as one wizard step with a sort priority and a callback run when
 * the wizard closes. The Swing panel is built lazily on the first request and then cached.
 * Equality compares only configurable ids, while the hash code also mixes in priority, callback
 * and panel.
 */
package com.jetbrains.cidr.cpp.wizard

import com.intellij.ide.wizard.StepAdapter
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.util.ui.update.UiNotifyConnector
import javax.swing.JComponent

class ConfigurableStepAdapter(
  val configurable: SearchableConfigurable,
  val priority: Int,
  val apply: () -> Unit
) : StepAdapter() {
  private var panel: JComponent? = null

  override fun getPreferredFocusedComponent() = configurable.preferredFocusedComponent

  override fun getComponent(): JComponent? {
    if (panel == null) {
      panel = configurable.createComponent()?.also {
        // The reset is deferred until the panel is first displayed, so the step loads current
        // values when it is viewed rather than when it is built.
        UiNotifyConnector.doWhenFirstShown(it) { configurable.reset() }
      }
    }
    return panel
  }

  override fun equals(other: Any?): Boolean {
    return if (other is ConfigurableStepAdapter) {
      configurable.id == other.configurable.id
    } else {
      false
    }
  }

  override fun hashCode(): Int {
    var result = configurable.hashCode()
    result = 31 * result + priority
    result = 31 * result + apply.hashCode()
    result = 31 * result + (panel?.hashCode() ?: 0)
    return result
  }
}
