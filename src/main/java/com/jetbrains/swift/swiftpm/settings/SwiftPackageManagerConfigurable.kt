/*
 * Provides the settings page for the Swift package manager external system. The generic base
 * builds the page, and this class supplies its identifiers, default project settings and the two
 * controls. The project-level control receives the project, while the system-level control is
 * created without the settings object.
 */
package com.jetbrains.swift.swiftpm.settings

import com.intellij.openapi.externalSystem.service.settings.AbstractExternalSystemConfigurable
import com.intellij.openapi.project.Project
import com.jetbrains.swift.swiftpm.SwiftPackageManagerConstants
import com.jetbrains.swift.swiftpm.SwiftPackageManagerSettings
import com.jetbrains.swift.swiftpm.SwiftPackageManagerSettingsListener
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings

class SwiftPackageManagerConfigurable(project: Project)
  : AbstractExternalSystemConfigurable<SwiftPackageManagerProjectSettings,
  SwiftPackageManagerSettingsListener,
  SwiftPackageManagerSettings
  >(project, SwiftPackageManagerConstants.SYSTEM_ID) {

  override fun getHelpTopic(): String {
    // The help topic and the id are fixed strings, so other code that refers to this page by them
    // must match them exactly.
    return "swift.settings"
  }

  override fun getId(): String {
    return "SwiftSettings"
  }

  // Settings for a project newly added on this page start from createDefault rather than a copy of
  // any existing project.
  override fun newProjectSettings(): SwiftPackageManagerProjectSettings = SwiftPackageManagerProjectSettings.createDefault()

  override fun createProjectSettingsControl(settings: SwiftPackageManagerProjectSettings): SwiftPackageManagerProjectSettingsControl {
    return SwiftPackageManagerProjectSettingsControl(project, settings)
  }

  override fun createSystemSettingsControl(settings: SwiftPackageManagerSettings): SwiftPackageManagerSettingsControl {
    // The passed settings are not used, so the returned control starts with no reference to them.
    return SwiftPackageManagerSettingsControl()
  }
}
