// Stand-in for the host platform's ValidationInfoBuilder: makes validation messages for one component.
package com.intellij.ui.layout

import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

class ValidationInfoBuilder(val component: JComponent) {
  fun error(message: String): ValidationInfo = ValidationInfo(message, component)

  fun warning(message: String): ValidationInfo = ValidationInfo(message, component).asWarning()
}
