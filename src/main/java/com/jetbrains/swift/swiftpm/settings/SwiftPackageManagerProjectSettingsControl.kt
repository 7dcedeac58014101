/*
 * Supplies the per-project settings control for Swift packages with no extra options beyond the
 * base control's. It adds only a spacer row. Its reset and apply steps do nothing, it never
 * reports a change, and it accepts any settings.
 */
package com.jetbrains.swift.swiftpm.settings

import com.intellij.openapi.externalSystem.service.settings.AbstractExternalProjectSettingsControl
import com.intellij.openapi.externalSystem.util.ExternalSystemUiUtil
import com.intellij.openapi.externalSystem.util.PaintAwarePanel
import com.intellij.openapi.project.Project
import com.intellij.ui.components.panels.HorizontalBox
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings

class SwiftPackageManagerProjectSettingsControl(project: Project?, initialSettings: SwiftPackageManagerProjectSettings) :
  AbstractExternalProjectSettingsControl<SwiftPackageManagerProjectSettings>(project, initialSettings) {

  override fun fillExtraControls(content: PaintAwarePanel, indentLevel: Int) {
    // An empty HorizontalBox that fills the line with a top inset of 10 works as vertical spacing
    // below the base controls.
    content.add(HorizontalBox(), ExternalSystemUiUtil.getFillLineConstraints(indentLevel).insetTop(10));
  }

  override fun resetExtraSettings(isDefaultModuleCreation: Boolean) {
  }

  override fun applyExtraSettings(settings: SwiftPackageManagerProjectSettings) {
  }

  override fun isExtraSettingModified(): Boolean {
    // Always false, so the extra controls never mark the settings as modified.
    return false
  }

  override fun validate(settings: SwiftPackageManagerProjectSettings): Boolean {
    // Always true, so applying settings is never blocked by this control.
    return true
  }
}
