/*
 * Adds the toolchain chooser to a settings panel as one labelled row. A label from CPPBundle with
 * a trailing colon comes first, then the combo box fills the rest of the line at the same indent.
 */
package com.jetbrains.cidr.cpp.compdb.settings.control

import com.intellij.openapi.externalSystem.util.ExternalSystemUiUtil
import com.intellij.openapi.externalSystem.util.PaintAwarePanel
import com.jetbrains.cidr.cpp.CPPBundle
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox

import javax.swing.JLabel

internal class ToolchainComboBox : CPPToolchainsComboBox() {
  fun fillUI(content: PaintAwarePanel, indentLevel: Int) {
    content.add(
      JLabel(CPPBundle.message("cpp.toolchain") + ":"),
      ExternalSystemUiUtil.getLabelConstraints(indentLevel)
    )
    content.add(this, ExternalSystemUiUtil.getFillLineConstraints(indentLevel))
  }
}
