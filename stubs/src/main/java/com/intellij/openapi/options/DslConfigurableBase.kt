// Stand-in for the host platform's DslConfigurableBase: a settings page whose panel is built by the UI DSL;
// modified/apply/reset go to that panel.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

abstract class DslConfigurableBase : Configurable {
  private var dialogPanel: DialogPanel? = null

  protected abstract fun createPanel(): DialogPanel

  /** In the host this is an unnamed part of a page: it has no name of its own unless a subclass gives one. */
  override fun getDisplayName(): String? = null

  override fun createComponent(): JComponent = dialogPanel ?: createPanel().also { dialogPanel = it }

  override fun isModified(): Boolean = dialogPanel?.isModified() ?: false

  override fun apply() {
    dialogPanel?.apply()
  }

  override fun reset() {
    dialogPanel?.reset()
  }

  override fun disposeUIResources() {
    dialogPanel = null
  }
}
