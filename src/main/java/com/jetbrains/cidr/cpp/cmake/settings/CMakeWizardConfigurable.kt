/*
 * Adapts the CMake settings page for use inside a wizard, so opening toolchain settings and
 * building the toolchains combo box both go through the surrounding wizard.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ide.DataManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.util.castSafelyTo
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsConfigurable
import com.jetbrains.cidr.cpp.wizard.ConfigurableWizard

class CMakeWizardConfigurable(val project: Project) : CMakeConfigurable(project) {
  override fun showToolchainsSettings(panel: DialogPanel, toolchainName: String?) {
    // Does nothing when the panel's data context holds no wizard.
    val wizard = ConfigurableWizard.KEY.getData(DataManager.getInstance().getDataContext(panel)) ?: return

    wizard.apply {
      if (!contains("CPPToolchains")) {
        CPPToolchainsConfigurable().let {
          // The wizard has no toolchains step, so edit the toolchains in a separate settings dialog
          ShowSettingsUtil.getInstance().editConfigurable(
            project,
            it,
            Runnable { it.reset() },
          )
        }
      } else {
        // Moves the wizard back to its toolchains step, then preselects the requested toolchain if
        // that step's configurable is a CPPToolchainsConfigurable. A null name is passed on
        // unchanged.
        navigateBackTo("CPPToolchains")
        currentStepObject
          ?.configurable
          ?.castSafelyTo<CPPToolchainsConfigurable>()
          ?.setSelectedToolchain(toolchainName)
      }
    }
  }

  /**
   * Builds a new wizard-aware combo box on each call, bound to myWholePanel so it can find the
   * wizard through that panel's data context.
   */
  override fun getToolchainsCombobox(): CPPToolchainsComboBox = CMakeWizardCPPToolchainsCombobox(myWholePanel)
}
