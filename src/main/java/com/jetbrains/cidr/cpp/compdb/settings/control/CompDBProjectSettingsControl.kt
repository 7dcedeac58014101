/*
 * Edits the toolchain choice, which is stored in CompDBLocalSettings rather than in the
 * CompDBProjectSettings the base class passes around. initialState is a snapshot of the stored
 * toolchain name, and currentState reads the combo box. The base class compares the two to detect
 * changes and, on apply, writes currentState into local settings. Reset restores the combo box
 * from the snapshot, and updateInitialExtraSettings moves the snapshot forward after the change is
 * accepted.
 */
package com.jetbrains.cidr.cpp.compdb.settings.control

import com.intellij.openapi.externalSystem.service.settings.AbstractExternalProjectSettingsControl
import com.intellij.openapi.externalSystem.service.settings.ExternalSystemSettingsControlCustomizer
import com.intellij.openapi.externalSystem.util.PaintAwarePanel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.cpp.compdb.settings.CompDBLocalSettings
import com.jetbrains.cidr.cpp.compdb.settings.CompDBProjectSettings

class CompDBProjectSettingsControl(
  project: Project?,
  initialSettings: CompDBProjectSettings
) : AbstractExternalProjectSettingsControl<CompDBProjectSettings>(
  project, initialSettings, ExternalSystemSettingsControlCustomizer(false)
) {
  /**
   * Built on first use, which can be fillExtraControls, resetExtraSettings or any read of
   * currentState.
   */
  private val myToolchainComboBox: ToolchainComboBox by lazy { ToolchainComboBox() }

  /**
   * Without a project the snapshot holds a null name, and applyExtraSettings then stores nothing
   * anywhere.
   */
  private var initialState = if (project == null) State(null) else State(CompDBLocalSettings.getInstance(project))

  private val currentState: State
    get() = State(myToolchainComboBox.toolchainName)

  override fun validate(settings: CompDBProjectSettings): Boolean = true

  override fun fillExtraControls(content: PaintAwarePanel, indentLevel: Int) {
    myToolchainComboBox.fillUI(content, indentLevel)
  }

  override fun isExtraSettingModified(): Boolean = initialState != currentState

  override fun applyExtraSettings(projectSettings: CompDBProjectSettings) {
    project?.let {
      val localSettings = CompDBLocalSettings.getInstance(it)
      val state = currentState
      localSettings.toolchainName = state.toolchainName
    }
  }

  override fun resetExtraSettings(isDefaultModuleCreation: Boolean) {
    myToolchainComboBox.reset(initialState.toolchainName)
  }

  override fun updateInitialExtraSettings() {
    initialState = currentState
  }

  /**
   * The combo box is disposed before the base class releases the rest of the page's UI resources.
   */
  override fun disposeUIResources() {
    Disposer.dispose(myToolchainComboBox)
    super.disposeUIResources()
  }
}
