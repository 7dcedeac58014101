/*
 * Supplies the toolchains combo box for the CMake wizard, which finds its toolchains panel through
 * the wizard that contains the given panel.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ide.DataManager
import com.intellij.util.castSafelyTo
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsConfigurable
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsPanel
import com.jetbrains.cidr.cpp.wizard.ConfigurableWizard

import javax.swing.JPanel

class CMakeWizardCPPToolchainsCombobox(private val myWholePanel: JPanel) : CPPToolchainsComboBox() {
  override fun getToolchainsPanel(): CPPToolchainsPanel? {
    val configurable = DataManager.getInstance()
      .getDataContext(myWholePanel)
      .getData(ConfigurableWizard.KEY)
      ?.getStep("CPPToolchains")
      ?.configurable
      ?.castSafelyTo<CPPToolchainsConfigurable>()
    // This is null if there is no wizard in the data context, no CPPToolchains step, a
    // configurable of another type, or a panel not yet initialized.
    return configurable?.panelIfInitialized
  }
}
