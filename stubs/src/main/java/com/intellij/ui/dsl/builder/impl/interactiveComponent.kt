// Stand-in for the host platform's UI DSL helper that finds the component a user types into inside a compound component.
package com.intellij.ui.dsl.builder.impl

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import javax.swing.JComponent

val JComponent.interactiveComponent: JComponent
  get() = if (this is TextFieldWithBrowseButton) textField else this
