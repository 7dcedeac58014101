/*
 * Applied to a toolchain combo box, it adds an item listener so that each new selection
 * revalidates the box through its ComponentValidator, when one is installed.
 */
package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.openapi.ui.ComponentValidator
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox
import java.awt.event.ItemEvent

internal object ToolchainComboBoxListener : (CPPToolchainsComboBox) -> Unit {
  override fun invoke(comboBox: CPPToolchainsComboBox) {
    // Re-run validation whenever another toolchain gets selected
    comboBox.addItemListener {
      // Checking for SELECTED ignores the paired deselect event, so each switch revalidates once.
      if (it.stateChange == ItemEvent.SELECTED) ComponentValidator.getInstance(comboBox).ifPresent { it.revalidate() }
    }
  }
}
