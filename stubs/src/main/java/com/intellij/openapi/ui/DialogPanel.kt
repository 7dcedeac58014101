// Stand-in for the host platform's DialogPanel: the panel the UI DSL builds, with the validators
// and the apply/reset callbacks of its cells.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
  val validators: MutableList<() -> ValidationInfo?> = mutableListOf()
  val applyCallbacks: MutableList<() -> Unit> = mutableListOf()
  val resetCallbacks: MutableList<() -> Unit> = mutableListOf()
  val isModifiedCallbacks: MutableList<() -> Boolean> = mutableListOf()
  var preferredFocusedComponent: JComponent? = null

  /** The apply-time validations of the panel's cells. */
  val validateCallbacks: MutableList<() -> ValidationInfo?> = mutableListOf()

  /** Starts the input validations of the panel's cells for the life of [parentDisposable]; they run as the cells ask here. */
  fun registerValidators(parentDisposable: com.intellij.openapi.Disposable) {
  }

  /** As above; the host calls [componentValidityChangedCallback] when the cells' messages change on input, which no input does here. */
  fun registerValidators(parentDisposable: com.intellij.openapi.Disposable,
                         componentValidityChangedCallback: (Map<JComponent, ValidationInfo>) -> Unit) {
    registerValidators(parentDisposable)
  }

  fun apply() = applyCallbacks.forEach { it() }

  fun reset() = resetCallbacks.forEach { it() }

  fun isModified(): Boolean = isModifiedCallbacks.any { it() }

  /** The messages of the validators that fail now. */
  fun validateAll(): List<ValidationInfo> = validators.mapNotNull { it() }

  fun withBorder(border: javax.swing.border.Border): DialogPanel {
    this.border = border
    return this
  }
}
